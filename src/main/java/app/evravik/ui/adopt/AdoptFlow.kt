package app.evravik.ui.adopt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.evravik.R
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Eyes
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.usecase.canAdopt

/**
 * Adopting: the kind is chosen in the Stone Republic, then the stone is named in [AdoptScreen].
 * The first stone asks for the keeper's name too; a stone beyond the free ones shows its price.
 */
@Composable
fun AdoptFlow(
    data: AppData,
    founderWindowOpen: Boolean,
    onAdopt: (owner: String, name: String, seed: Long, kind: String) -> Unit,
    onRedeem: () -> Unit,
    onBack: (() -> Unit)?,
) {
    var kind by rememberSaveable { mutableStateOf<String?>(null) }
    var seed by rememberSaveable { mutableLongStateOf(0L) }
    val picked = kind
    if (picked == null) {
        StoneRepublic(R.string.rep_adopt, if (founderWindowOpen) Eyes.FOUNDER else null,
            { k: StoneKind, s: Long -> kind = k.id; seed = s }, onBack)
        return
    }
    AdoptScreen(
        ownerName = data.ownerName,
        isFounder = founderWindowOpen,
        showAnchor = data.stones.isEmpty(),
        showMorePrice = !data.canAdopt(),
        kind = picked,
        seed = seed,
        onChangeKind = { kind = null },
        onAdopt = { owner, name, s -> onAdopt(owner, name, s, picked) },
        onSkip = onRedeem,
        onDismiss = onBack,
    )
}
