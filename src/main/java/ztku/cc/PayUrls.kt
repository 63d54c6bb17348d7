/*
 * Every backend endpoint is rebuilt from base on each read, so changing base moves all of them.
 */
package ztku.cc

/** The app's backend. [base] is its address: this machine, where the stand-in in stubs/ listens. */
object PayUrls {
    var base = "http://127.0.0.1:8765"
    val home get() = "$base/"
    val order get() = "$base/order"
    val user get() = "$base/user"
    val returnUrl get() = "$base/return_url.php"
}
