package com.dalvitro.evorag.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalvitro.evorag.R
import com.dalvitro.evorag.library.DateLabel
import com.dalvitro.evorag.library.DocumentStatus
import com.dalvitro.evorag.library.FileKind
import com.dalvitro.evorag.library.LibraryCopy
import com.dalvitro.evorag.library.LibraryPhase
import com.dalvitro.evorag.library.LibraryState
import com.dalvitro.evorag.search.DocumentItem
import com.dalvitro.evorag.search.UploadState
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.components.EmptyState
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing

/** Badge label for a file kind. No else branch, so a new kind needs a label here. */
private fun FileKind.labelRes(): Int = when (this) {
    FileKind.PDF -> R.string.rag_library_kind_pdf
    FileKind.DOCX -> R.string.rag_library_kind_docx
    FileKind.MARKDOWN -> R.string.rag_library_kind_md
    FileKind.TEXT -> R.string.rag_library_kind_txt
    FileKind.OTHER -> R.string.rag_library_kind_other
}

private fun DocumentStatus.labelRes(): Int = when (this) {
    DocumentStatus.INDEXED -> R.string.rag_library_status_indexed
    DocumentStatus.INDEXING -> R.string.rag_library_status_indexing
}

/**
 * Library screen: the upload area on top, then the documents (kind, status, date) with a
 * delete button each, a load-more control while a next cursor exists, and the loading,
 * empty or failed state. A delete asks for confirmation first ([LibraryState.pendingDelete]).
 */
@Composable
fun LibraryScreen(
    library: LibraryState,
    upload: UploadState,
    actions: LibraryActions,
    onPickFile: () -> Unit,
    onUpload: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = EvoSpacing.screenHorizontal, vertical = EvoSpacing.l),
        verticalArrangement = Arrangement.spacedBy(EvoSpacing.cardGap),
    ) {
        item { UploadArea(upload = upload, onPickFile = onPickFile, onUpload = onUpload) }

        // The last delete's failure stays until the next delete is asked for.
        library.deleteError?.let { kind ->
            item { ErrorText(LibraryCopy.deleteFailure(kind).asString()) }
        }

        val error = library.error
        when {
            library.phase == LibraryPhase.LOADING -> item { Loading(stringResource(R.string.common_state_loading)) }
            library.phase == LibraryPhase.FAILED && error != null -> item {
                val copy = LibraryCopy.error(error)
                EmptyState(
                    icon = EvoIcons.error,
                    title = copy.title.asString(),
                    description = copy.description.asString(),
                )
            }
            library.isEmpty -> item {
                EmptyState(
                    icon = EvoIcons.folder,
                    title = stringResource(R.string.rag_library_empty_title),
                    description = stringResource(R.string.rag_library_empty_description),
                )
            }
            else -> {
                items(library.items, key = { it.documentId }) { item ->
                    DocumentCard(
                        item = item,
                        deleting = library.deletingId == item.documentId,
                        // One delete at a time: the buttons wait while one is in flight.
                        canDelete = library.deletingId == null,
                        onDelete = { actions.onAskDelete(item.documentId) },
                    )
                }
                // A failed next page keeps the list and shows its message above the control.
                if (error != null) {
                    item { ErrorText(LibraryCopy.error(error).description.asString()) }
                }
                if (library.loadingMore) {
                    item { Loading(stringResource(R.string.common_state_loading)) }
                } else if (library.nextCursor != null) {
                    item {
                        OutlinedButton(
                            onClick = actions.onLoadMore,
                            enabled = library.canLoadMore,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = EvoSpacing.minTouchTarget),
                        ) { Text(text = stringResource(R.string.rag_search_more)) }
                    }
                }
            }
        }
    }

    // Delete confirmation; dismissing it cancels.
    library.pendingDelete?.let { doc ->
        AlertDialog(
            onDismissRequest = actions.onCancelDelete,
            title = { Text(text = stringResource(R.string.rag_library_delete_title)) },
            text = { Text(text = stringResource(R.string.rag_library_delete_message, doc.title)) },
            confirmButton = {
                TextButton(
                    onClick = actions.onConfirmDelete,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) {
                    Text(
                        text = stringResource(R.string.rag_library_delete),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = actions.onCancelDelete,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(text = stringResource(R.string.common_dialog_cancel)) }
            },
        )
    }
}

/** One document: title, kind badge, status and date, and its delete button. */
@Composable
private fun DocumentCard(
    item: DocumentItem,
    deleting: Boolean,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = EvoSpacing.m, top = EvoSpacing.s, bottom = EvoSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(EvoSpacing.xs),
            ) {
                Text(text = item.title, style = MaterialTheme.typography.titleMedium)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
                ) {
                    Text(
                        text = stringResource(FileKind.of(item).labelRes()),
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(MaterialTheme.colorScheme.secondaryContainer)
                            .padding(horizontal = EvoSpacing.s, vertical = EvoSpacing.xs),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = stringResource(DocumentStatus.of(item).labelRes()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // No date line when the timestamp is missing or not a date.
                DateLabel.of(item.indexedAt)?.let { date ->
                    Text(
                        text = stringResource(R.string.rag_library_uploaded_on, date),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (deleting) {
                // The document stays listed until the delete succeeds; the spinner marks it.
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(EvoSpacing.m)
                        .size(24.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                IconButton(onClick = onDelete, enabled = canDelete) {
                    Icon(
                        imageVector = EvoIcons.delete,
                        contentDescription = stringResource(R.string.rag_library_delete_cd, item.title),
                    )
                }
            }
        }
    }
}

@Composable
private fun ErrorText(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}
