package ir.sellalor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ir.sellalor.android.data.auth.AuthRepository
import ir.sellalor.android.data.auth.AuthState
import ir.sellalor.android.data.auth.Session
import ir.sellalor.android.ui.common.AppToastHost
import ir.sellalor.android.ui.common.AppUpdateGate
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.contacts.ContactsScreen
import ir.sellalor.android.ui.main.MainScreen
import ir.sellalor.android.ui.raffledetail.RaffleDetailScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Arguments of [Routes.RAFFLE]; every query argument has a default, so the short routes of
 * [Routes] resolve too.
 */
private val raffleArguments = listOf(
    navArgument("raffleId") { type = NavType.LongType },
    navArgument("sellQty") { type = NavType.IntType; defaultValue = -1 },
    navArgument("txId") { type = NavType.LongType; defaultValue = 0L },
    navArgument("offlineSnapshot") { type = NavType.BoolType; defaultValue = false },
    navArgument("tab") { type = NavType.StringType; nullable = true; defaultValue = null },
    navArgument("search") { type = NavType.StringType; defaultValue = "" },
    navArgument("searchBy") { type = NavType.StringType; nullable = true; defaultValue = null },
)

/**
 * Probes the session on start and on every resume while the server has not answered yet (or the
 * app runs offline); the auth state then picks Login or Main.
 */
@Composable
fun RootScreen(repository: AuthRepository) {
    val state by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(true) }
    var savedSession by remember { mutableStateOf(false) }
    // The session restored from the cache; Main runs offline while it is the current one.
    var offlineSession by remember { mutableStateOf<Session?>(null) }

    val check: () -> Unit = {
        checking = true
        scope.launch {
            withContext(Dispatchers.IO) {
                if (!canRestoreSession(repository)) savedSession = hasSavedSession()
            }
            checking = false
        }
    }
    LaunchedEffect(Unit) { check() }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val current = repository.state.value
            val offline = current is AuthState.LoggedIn && current.session === offlineSession
            if (event == Lifecycle.Event.ON_RESUME && !checking && (current == AuthState.Unknown || offline)) check()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize()) {
            AppUpdateGate {
                when (val s = state) {
                    AuthState.Unknown -> if (checking) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    } else {
                        NoServerScreen(
                            canGoOffline = savedSession,
                            onRetry = check,
                            onOffline = {
                                // The cache was already read by hasSavedSession, so this stays in memory.
                                repository.restoreOfflineSession()
                                offlineSession = (repository.state.value as? AuthState.LoggedIn)?.session
                            },
                        )
                    }

                    else -> {
                        val navController = rememberNavController()
                        val target = if (s is AuthState.LoggedIn) Routes.MAIN else Routes.LOGIN
                        val start = remember { target }
                        LaunchedEffect(target) {
                            if (navController.currentDestination?.route != target) {
                                navController.navigate(target) { popUpTo(navController.graph.id) { inclusive = true } }
                            }
                        }
                        NavHost(navController, startDestination = start) {
                            composable(Routes.LOGIN, content = RootScreenSingletons.loginDestination)
                            composable(Routes.MAIN) {
                                val session = (state as? AuthState.LoggedIn)?.session
                                if (session != null) MainScreen(session, repository, offline = session === offlineSession) { navController.navigate(it) }
                            }
                            composable(Routes.CONTACTS) { ContactsScreen() }
                            composable(Routes.RAFFLE, arguments = raffleArguments) { entry ->
                                val session = (state as? AuthState.LoggedIn)?.session
                                val args = entry.arguments
                                if (session != null && args != null) RaffleDetailScreen(
                                    raffleId = args.getLong("raffleId"),
                                    isOwner = session.isOwner,
                                    currentUserId = session.account.id,
                                    onBack = { navController.popBackStack() },
                                    sellQty = args.getInt("sellQty"),
                                    txId = args.getLong("txId"),
                                    offlineSnapshot = args.getBoolean("offlineSnapshot"),
                                    tab = args.getString("tab"),
                                    search = args.getString("search").orEmpty(),
                                    searchBy = args.getString("searchBy"),
                                )
                            }
                        }
                    }
                }
            }
            AppToastHost()
        }
    }
}

/** Shown while the server can't be reached and no session is known yet. */
@Composable
private fun NoServerScreen(canGoOffline: Boolean, onRetry: () -> Unit, onOffline: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyState(Icons.Default.CloudOff, "اتصال به سرور برقرار نشد", "اینترنت را بررسی کنید و دوباره تلاش کنید.")
        Button(onClick = onRetry, modifier = Modifier.fillMaxWidth(), content = RootScreenSingletons.retryButtonContent)
        if (canGoOffline) {
            OutlinedButton(
                onClick = onOffline,
                modifier = Modifier.fillMaxWidth(),
                content = RootScreenSingletons.offlineLoginButtonContent,
            )
        }
    }
}
