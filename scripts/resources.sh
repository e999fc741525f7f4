#!/usr/bin/env bash
# Called by Maven (antrun) with every AAR of the project: unpacks each, puts its classes in
# target/classes, and links the app's and the AARs' resources with Debian's aapt into R classes
# and target/app.ap_, which Robolectric reads.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=(-S src/main/res)
packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt1 knows no <id name=...> tag.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res[@]}" -J target/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
javac -nowarn -d target/classes $(find target/r -name '*.java')
