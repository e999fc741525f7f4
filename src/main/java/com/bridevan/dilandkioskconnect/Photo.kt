/*
 * Holds a photo's id, its name and, optionally, an open stream to its content.
 */
package com.bridevan.dilandkioskconnect

import java.io.InputStream

class Photo(var id: String, var name: String, var fileStream: InputStream?)
