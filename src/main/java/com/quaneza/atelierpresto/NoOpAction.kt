/*
 * A shared callback object that does nothing and returns Unit.
 */
package com.quaneza.atelierpresto

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
