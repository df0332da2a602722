/*
 * Asks queueCardSetCopies for one copy fewer of a job, so a job with 3 copies becomes a request
 * for 2; no bound is checked here.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.printing.LabelJob

internal class DecrementCopiesAction(
    private val job: LabelJob,
    private val onQueueChange: (List<LabelJob>) -> Unit,
    private val queue: List<LabelJob>,
) : () -> Unit {
    override fun invoke() {
        queueCardSetCopies(onQueueChange, queue, job, job.copies - 1)
    }
}
