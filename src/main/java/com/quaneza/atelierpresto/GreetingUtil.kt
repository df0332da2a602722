/*
 * Formats a greeting; for example, sayHello("Java") returns "Hello, Java!".
 */
package com.quaneza.atelierpresto

fun sayHello(to: String): String = "Hello, $to!"
