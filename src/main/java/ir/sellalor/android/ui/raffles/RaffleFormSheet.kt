package ir.sellalor.android.ui.raffles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.codeDigits
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.ui.common.AppButton
import ir.sellalor.android.ui.common.AppModalSheet
import ir.sellalor.android.ui.common.AppTextField
import ir.sellalor.android.ui.common.RafflePatternField

/** Creates a raffle, or edits [raffle] when given. */
@Composable
internal fun RaffleFormSheet(raffle: Raffle?, botEnabled: Boolean, vm: RafflesViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf(raffle?.name.orEmpty()) }
    var capacity by remember { mutableStateOf(raffle?.capacity?.toString().orEmpty()) }
    var start by remember { mutableStateOf(raffle?.startNumber?.toString() ?: "1") }
    var price by remember { mutableStateOf(raffle?.codePrice?.toString().orEmpty()) }
    var pattern by remember { mutableStateOf<CodePattern?>(raffle?.codePattern) }
    var autoBuy by remember { mutableStateOf(raffle?.autoBuyEnabled == true) }
    var autoBuyMax by remember { mutableStateOf(raffle?.autoBuyMaxPerPurchase?.takeIf { it > 0 }?.toString().orEmpty()) }
    var operatorIds by remember { mutableStateOf(raffle?.operators.orEmpty().map { it.userId }.toSet()) }
    var operatorCanManageDrawLock by remember { mutableStateOf(raffle?.operatorCanManageDrawLock == true) }
    // The owner is no operator of their own raffles; the other members can be chosen.
    val members by produceState(emptyList<Member>()) { value = OrgApi.members().filter { it.role != "Owner" } }

    val cap = capacity.toIntOrNull() ?: 0
    val startNumber = start.toIntOrNull() ?: 0
    val end = startNumber + cap - 1
    val valid = name.isNotBlank() && cap > 0 && pattern?.isValid() != false
    val numbers = KeyboardOptions(keyboardType = KeyboardType.Number)
    fun digitsOnly(s: String) = s.toEnDigits().filter { it in '0'..'9' }

    AppModalSheet(if (raffle == null) "دوره جدید" else "ویرایش دوره", onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AppTextField(name, { name = it }, "نام دوره")
            AppTextField(capacity, { capacity = digitsOnly(it) }, "تعداد کدها", keyboardOptions = numbers, ltr = true)
            AppTextField(start, { start = digitsOnly(it) }, "شماره‌ی اولین کد", keyboardOptions = numbers, ltr = true)
            AppTextField(price, { price = digitsOnly(it) }, "قیمت هر کد (تومان)", keyboardOptions = numbers, ltr = true)
            RafflePatternField(pattern, codeDigits(end), startNumber, end) { pattern = it }
            if (botEnabled) {
                SwitchRow("فروش خودکار با ربات", autoBuy) { autoBuy = it }
                if (autoBuy) {
                    AppTextField(autoBuyMax, { autoBuyMax = digitsOnly(it) }, "حداکثر کد در هر خرید خودکار", keyboardOptions = numbers, ltr = true)
                }
            }
            if (members.isNotEmpty()) {
                Text("اپراتورهای این دوره", style = MaterialTheme.typography.titleSmall)
                members.forEach { m ->
                    val checked = m.userId in operatorIds
                    Row(
                        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { on ->
                            operatorIds = if (on) operatorIds + m.userId else operatorIds - m.userId
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked, onCheckedChange = null)
                        Text(m.name ?: m.mobile.orEmpty())
                    }
                }
                SwitchRow("اپراتورها بتوانند دوره را ببندند و باز کنند", operatorCanManageDrawLock) { operatorCanManageDrawLock = it }
            }
            AppButton(
                if (raffle == null) "ایجاد دوره" else "ذخیره‌ی تغییرات",
                onClick = {
                    val codePrice = price.toLongOrNull() ?: 0
                    val auto = if (botEnabled) autoBuy else null
                    val autoMax = if (botEnabled && autoBuy) autoBuyMax.toIntOrNull() else null
                    // Without the member list the operators are left as they are.
                    val operators = if (members.isEmpty()) null else operatorIds.toList()
                    if (raffle == null) {
                        vm.create(name.trim(), cap, startNumber, codePrice, pattern, auto, autoMax, operators, operatorCanManageDrawLock, onClose)
                    } else {
                        vm.edit(raffle, name.trim(), cap, startNumber, codePrice, pattern, auto, autoMax, operators, operatorCanManageDrawLock, onClose)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = valid,
            )
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}
