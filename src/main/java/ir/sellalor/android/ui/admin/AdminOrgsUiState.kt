/*
 * Holds the admin organizations screen state: loaded organizations and plans, a loading flag, and
 * create/edit dialog targets.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.data.model.Plan

data class AdminOrgsUiState(
    val orgs: List<Organization> = emptyList(),
    val plans: List<Plan> = emptyList(),
    val loading: Boolean = true,
    val createOpen: Boolean = false,
    val editOrg: Organization? = null,
)
