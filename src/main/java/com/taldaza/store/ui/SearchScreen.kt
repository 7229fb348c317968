/*
 * Holds the search as five remembered values: query, category, order, size cap and a compatibility
 * flag. The text field, filter chips and category row write these values. PagedList's key is the
 * list of all five, so it changes whenever any one of them does, and searchPage reads their
 * current values for each page. Categories load once; the "all" button comes first, followed by
 * one item per loaded category.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.taldaza.store.data.Api

/** Search as typed, narrowed by the filter chips and a category; results page in below. */
@Composable
fun SearchScreen(nav: NavController) {
    val query = remember { mutableStateOf("") }
    val cat = remember { mutableStateOf<Int?>(null) }
    // Sorting starts at "latest"; null category and size mean no narrowing.
    val order = remember { mutableStateOf("latest") }
    val maxMb = remember { mutableStateOf<Int?>(null) }
    val compatible = remember { mutableStateOf(false) }
    val (cats, _) = rememberLoad { Api.categories() }
    // Until categories load, or when the load fails, the list is empty and only the "all" button
    // shows.
    val list = (cats as? Load.Ok)?.value.orEmpty()
    Column {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("دوّر على تطبيق أو لعبة") },
            singleLine = true,
        )
        FlowRow(Modifier.padding(horizontal = 8.dp)) { SearchFilterChips(compatible, maxMb, order) }
        LazyRow {
            item { with(AllCategoryButton(cat)) { invoke() } }
            items(list.size) { i -> CategoryItem(i, list, cat) }
        }
        // The key holds values rather than the state holders.
        PagedList(
            key = listOf(query.value, cat.value, order.value, maxMb.value, compatible.value),
            fetch = { page -> searchPage(page, query, cat, order, maxMb, compatible) },
            onOpen = NavigateToApp(nav),
        )
    }
}
