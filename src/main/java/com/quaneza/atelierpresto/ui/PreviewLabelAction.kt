/*
 * Binds one label job to a preview callback, which receives only the job's idCCPU.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.printing.LabelJob

internal class PreviewLabelAction(
    private val onPreview: (Long) -> Unit,
    private val job: LabelJob,
) : () -> Unit {
    override fun invoke() {
        onPreview(job.idCCPU)
    }
}
