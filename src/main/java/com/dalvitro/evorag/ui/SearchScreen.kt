package com.dalvitro.evorag.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dalvitro.evorag.R
import com.dalvitro.evorag.search.FailureCopy
import com.dalvitro.evorag.search.Phase
import com.dalvitro.evorag.search.SearchHit
import com.dalvitro.evorag.search.SearchState
import com.dalvitro.evorag.search.SourceLabel
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.components.EmptyState
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing

/**
 * Search screen: query field and submit button, then the idle, loading, empty or failed
 * state, or the hits with the coverage notice and a "more" button while a next cursor exists.
 *
 * [onSearch] submits a search for the typed query; [onLoadMore] fetches the next page,
 * which is also how a failed "more" is tried again.
 */
@Composable
fun SearchScreen(
    search: SearchState,
    onSearch: (String) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The typed text lives here; the state only learns the query when it is submitted.
    var query by rememberSaveable { mutableStateOf(search.query) }
    val loading = search.phase == Phase.LOADING
    val submit = { onSearch(query) }

    Column(
        modifier = modifier.padding(horizontal = EvoSpacing.screenHorizontal, vertical = EvoSpacing.l),
        verticalArrangement = Arrangement.spacedBy(EvoSpacing.m),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text(text = stringResource(R.string.rag_search_query)) },
                // Decorative; the field's label names it.
                leadingIcon = { Icon(EvoIcons.search, contentDescription = null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { if (!loading) submit() }),
                modifier = Modifier.weight(1f),
            )
            // Disabled while a search runs, so one tap cannot queue a second request.
            Button(
                onClick = submit,
                enabled = !loading,
                modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
            ) { Text(text = stringResource(R.string.rag_search_submit)) }
        }

        // A failed first page has no hits to keep; a failed "more" keeps them (phase LOADED).
        val failure = search.failure
        when {
            search.phase == Phase.IDLE -> EmptyState(
                icon = EvoIcons.search,
                title = stringResource(R.string.rag_search_idle),
                description = stringResource(R.string.rag_search_idle_description),
                modifier = Modifier.weight(1f),
            )
            loading && search.hits.isEmpty() -> Loading(stringResource(R.string.rag_search_loading))
            search.phase == Phase.FAILED && failure != null -> EmptyState(
                icon = EvoIcons.error,
                title = stringResource(R.string.common_state_error_title),
                description = FailureCopy.of(failure).asString(),
                modifier = Modifier.weight(1f),
                actions = {
                    // The first page is fetched again by submitting the same query.
                    OutlinedButton(
                        onClick = { onSearch(search.query) },
                        modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                    ) { Text(text = stringResource(R.string.common_state_error_retry)) }
                },
            )
            search.isEmptyResult -> EmptyState(
                icon = EvoIcons.search,
                title = stringResource(R.string.rag_search_empty_title),
                description = stringResource(R.string.rag_search_empty_description),
                modifier = Modifier.weight(1f),
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(EvoSpacing.cardGap),
            ) {
                // The coverage notice heads the list; complete coverage has no text.
                search.notice?.text?.let { notice ->
                    item {
                        Text(
                            text = notice.asString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                items(search.hits) { hit -> HitCard(hit) }
                // A failed next page: its message, with the "more" button below to try again.
                if (failure != null) {
                    item {
                        Text(
                            text = FailureCopy.of(failure).asString(),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                if (loading) {
                    item { Loading(stringResource(R.string.rag_search_loading)) }
                } else if (search.canLoadMore) {
                    item {
                        OutlinedButton(
                            onClick = onLoadMore,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = EvoSpacing.minTouchTarget),
                        ) { Text(text = stringResource(R.string.rag_search_more)) }
                    }
                }
            }
        }
    }
}

/** One hit: document title, source (heading and page, when known) and the passage text. */
@Composable
private fun HitCard(hit: SearchHit) {
    val source = SourceLabel.of(hit)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(EvoSpacing.m),
            verticalArrangement = Arrangement.spacedBy(EvoSpacing.xs),
        ) {
            Text(text = hit.documentTitle, style = MaterialTheme.typography.titleMedium)
            if (!source.isEmpty) {
                val page = source.page?.let { stringResource(R.string.rag_source_page, it) }
                Text(
                    text = listOfNotNull(source.heading, page).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(text = hit.text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A small spinner with its text, for a search or a list in flight. */
@Composable
internal fun Loading(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = EvoSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s, Alignment.CenterHorizontally),
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
    }
}
