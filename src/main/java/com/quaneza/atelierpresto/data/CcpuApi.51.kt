/*
 * Declares a serializable workflow record and helpers that run method-handle bootstrap calls and
 * cache their results. Bootstrap calls go through site or constant, which wrap any non-Error
 * failure in BootstrapMethodError. failure maps reflective exceptions to matching linkage errors.
 * keep stores either outcome once per slot of a shared five-slot array, so later get calls return
 * the same value or rethrow the same error.
 */
package com.quaneza.atelierpresto.data

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CcpuApi {
    // Serializable workflow record; every field defaults to an empty string.
    @Serializable
    private data class WorkflowDto(
        @SerialName("Redacteur") val redacteur: String = "",
        @SerialName("DateHeureRedaction") val dateHeureRedaction: String = "",
        @SerialName("Verificateur") val verificateur: String = "",
        @SerialName("DateHeureVerification") val dateHeureVerification: String = "",
        @SerialName("Approbateur") val approbateur: String = "",
        @SerialName("DateHeureApprobation") val dateHeureApprobation: String = "",
        @SerialName("ExpediteurMail") val expediteurMail: String = "",
        @SerialName("DateHeureEnvoiMail") val dateHeureEnvoiMail: String = "",
        @SerialName("adresse_mail_redacteur") val adresseMailRedacteur: String = "",
    )

    // Holds the linked value or the linkage error of a bootstrap call, cached per cell.
    private class BootstrapLinkage(val value: Any?, private val error: LinkageError?) {
        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        fun get(): Any? {
            error?.let { throw it }

            return value
        }

        companion object {
            /**
             * Five slots indexed by cell; a cell outside 0..4 throws IndexOutOfBoundsException.
             */
            private val cells = AtomicReferenceArray<BootstrapLinkage?>(5)

            fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage? {
                // compareAndSet succeeds only on an empty slot, so the first writer wins a race
                // and later callers get that stored record back, not their own.
                cells.compareAndSet(cell, null, BootstrapLinkage(value, error))
                return cells.get(cell)
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    bootstrap.invokeWithArguments(*arguments).let {
                        if (it !is CallSite) throw ClassCastException()
                        // arguments[2] must be the requested MethodType, so at least three
                        // arguments are needed; a call site whose target type differs is rejected.
                        if (it.target.type() != arguments[2]) throw WrongMethodTypeException()
                        it
                    }
                } catch (thrown: Error) {
                    throw thrown
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    // The bootstrap must take at least two parameters, the first being a Lookup.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }

                    // identity on the class in arguments[2] casts the bootstrap result to that
                    // type; a mismatch throws ClassCastException, which is then wrapped below.
                    MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (thrown: Error) {
                    throw thrown
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                // A cause that is already a linkage error is returned as is.
                if (cause is LinkageError) return cause

                var error: LinkageError = IncompatibleClassChangeError(thrown.message)

                // Checks are ordered so the specific type replaces the default; for example,
                // NoSuchMethodException becomes NoSuchMethodError with the same message, and any
                // other exception stays IncompatibleClassChangeError.
                if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)

                // Without a cause, the original exception becomes the cause.
                error.initCause(cause ?: thrown)
                return error
            }

            @Suppress("unused", "UNCHECKED_CAST")
            @Throws(Throwable::class)
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
        }
    }
}
