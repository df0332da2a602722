/*
 * Removes a job by giving onQueueChange a filtered copy of the queue. Every entry that shares the
 * job's idCCPU is dropped.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.printing.LabelJob

internal class RemoveJobAction(
    private val onQueueChange: (List<LabelJob>) -> Unit,
    private val queue: List<LabelJob>,
    private val job: LabelJob,
) : () -> Unit {
    override fun invoke() {
        onQueueChange(queue.filter { it.idCCPU != job.idCCPU })
    }
}
