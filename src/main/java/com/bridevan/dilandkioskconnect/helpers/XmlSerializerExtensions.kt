package com.bridevan.dilandkioskconnect.helpers

import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

/**
 * Writes a whole document with the given block and returns it as a string. The declaration names
 * UTF-16, the encoding in which the server sends its text.
 */
fun XmlSerializer.document(init: XmlSerializer.() -> Unit): String {
    val writer = StringWriter()
    setOutput(writer)
    startDocument("UTF-16", true)
    init()
    endDocument()
    return writer.toString()
}

fun XmlSerializer.element(name: String, init: XmlSerializer.() -> Unit) {
    startTag("", name)
    init()
    endTag("", name)
}

fun XmlSerializer.attribute(name: String, value: String) {
    attribute("", name, value)
}
