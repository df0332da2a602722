/*
 * Desktop implementation of getPlatform, which builds a new JVMPlatform on each call.
 */
package com.quaneza.atelierpresto

fun getPlatform(): Platform = JVMPlatform()
