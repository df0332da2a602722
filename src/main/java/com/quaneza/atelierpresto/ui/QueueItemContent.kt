/*
 * Draws one row of the label print queue without holding any state of its own. The caller supplies
 * the whole queue and the id being previewed. Every button builds a complete replacement list from
 * the current `queue` through a queue action and hands it back through `onQueueChange`.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.printing.LabelJob

/**
 * One label-queue row: tap the row to preview the job; `−` / `+` change its
 * copy count and `×` removes it from the queue. The row of the job being
 * previewed (matched on `idCCPU`) gets the lighter surface.
 */
@Composable
internal fun QueueRow(
    job: LabelJob,
    previewId: Long?,
    onPreview: (Long) -> Unit,
    onQueueChange: (List<LabelJob>) -> Unit,
    queue: List<LabelJob>,
) {
    // The outer padding leaves a gap around the rounded card. Clipping comes before `background`
    // and `clickable`, so both the fill and the ripple follow the 12dp corners. A null `previewId`
    // means no row is highlighted.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (previewId != null && job.idCCPU == previewId) surfaceLight else surfaceCard)
            .clickable(onClick = PreviewLabelAction(onPreview, job))
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text whatever width the fixed-size controls leave, so a long `repere`
        // is cut off with an ellipsis instead of pushing the buttons off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                job.item.repere, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text("${job.idCCPU}", color = textMuted, fontSize = 11.sp, maxLines = 1)
        }
        // The caller receives a new list computed from `queue`, so a stale `queue` would overwrite
        // newer edits.
        StepButton("−", onClick = DecrementCopiesAction(job, onQueueChange, queue))
        // The fixed 36dp width keeps the buttons still when the count grows, for example from 9 to
        // 10.
        Text("${job.copies}", color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(36.dp), textAlign = TextAlign.Center)
        StepButton("+", onClick = IncrementCopiesAction(job, onQueueChange, queue))
        Spacer(Modifier.width(4.dp))
        // The French content description is the label that screen readers announce.
        RoundIconButton(AppIcons.Close, onClick = RemoveJobAction(onQueueChange, queue, job), size = 32.dp, contentDescription = "Retirer")
    }
}
