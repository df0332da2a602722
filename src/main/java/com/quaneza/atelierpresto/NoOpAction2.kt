package com.quaneza.atelierpresto

/**
 * A second callback object that does nothing and returns Unit.
 */
private object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
