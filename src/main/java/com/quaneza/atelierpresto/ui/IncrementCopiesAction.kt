/*
 * Asks queueCardSetCopies for one more copy of a job, so a job with 3 copies becomes 4, and passes
 * the captured queue along.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.printing.LabelJob

internal class IncrementCopiesAction(
    private val job: LabelJob,
    private val onQueueChange: (List<LabelJob>) -> Unit,
    private val queue: List<LabelJob>,
) : () -> Unit {
    override fun invoke() {
        queueCardSetCopies(onQueueChange, queue, job, job.copies + 1)
    }
}
