/*
 * Shows the app's three tabs and two kinds of pop-up notices. MainScreen reads state flows from
 * the TradingEngine and from RetornoLogin to pick the tab and to show the engine's stop message.
 * AvisosDeVersao handles version notices on its own. It decides once per composition whether to
 * show what changed in the installed version. It also runs a loop that looks for new versions and
 * publishes them to Atualizacao.disponivel. It then drives the download dialog from that value,
 * the download progress and the robot's running state.
 */
package com.velvania.garimpeiro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import com.velvania.garimpeiro.ui.ConfigScreen
import com.velvania.garimpeiro.ui.LoginScreen
import com.velvania.garimpeiro.ui.OperationsScreen
import com.velvania.garimpeiro.ui.RetornoLogin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A tela do app: carrega o que está salvo, liga o canal da nuvem e recebe a volta do login. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TradingEngine.carregar(this)
        Nuvem.carregar(this)
        // The application context outlives this screen, so the object may keep it.
        val app = applicationContext
        Nuvem.abrirNavegador = { endereco ->
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(endereco)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        Nuvem.conectarSeDer()
        receberLogin(intent)
        setContent { MaterialTheme { MainScreen(TradingEngine) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receberLogin(intent)
    }

    /** garimpeiro://login?acct1=… vai para RetornoLogin, que a aba Usuário lê. */
    private fun receberLogin(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "garimpeiro" && uri.host == "login") RetornoLogin.uri.value = uri
    }
}

@Composable
fun MainScreen(engine: TradingEngine) {
    // Se já está logado (tem token e conta), abre em Configuração (aba 1) senão Usuário (aba 0)
    val temConta = engine.token.isNotEmpty() && engine.contaSelecionada.isNotEmpty()
    // Because of remember, the starting tab is chosen only on the first composition, so a later
    // login or account choice does not switch tabs by itself.
    var selectedTabIndex by remember { mutableStateOf(if (temConta) 1 else 0) }
    val tabs = listOf("Usuário", "Configuração", "Operações")

    // The dialog stays on screen while stopMessage is non-null, and both OK and dismiss hand the
    // clearing back to the engine through limparAviso.
    val stopMsg by engine.stopMessage.collectAsState()
    val retornoLogin by RetornoLogin.uri.collectAsState()
    // The effect runs again only when the URI value changes, and a null value never changes the
    // tab.
    LaunchedEffect(retornoLogin) {
        if (retornoLogin != null) selectedTabIndex = 0   // volta da página de login
    }
    if (stopMsg != null) {
        AlertDialog(
                onDismissRequest = { engine.limparAviso() },
                confirmButton = { Button(onClick = { engine.limparAviso() }) { Text("OK") } },
                title = { Text("Aviso") },
                text = { Text(stopMsg ?: "") }
        )
    }

    // This is composed outside the Scaffold, so its dialogs can appear over any tab.
    AvisosDeVersao(engine)

    Scaffold(
            topBar = {
                TabRow(selectedTabIndex = selectedTabIndex) {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                                selected = selectedTabIndex == index,
                                onClick = { selectedTabIndex = index },
                                text = { Text(title) }
                        )
                    }
                }
            }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues)) {
            // The indices follow the order of the tabs list, and any other index leaves the
            // content area empty.
            when (selectedTabIndex) {
                0 -> LoginScreen(engine)
                1 -> ConfigScreen(engine)
                2 -> OperationsScreen(engine)
            }
        }
    }
}

// Mostra dois avisos de versão: uma caixa dizendo o
// que mudou (Novidades) e a atualização pronta para
// instalar. Consulta a versão nova logo depois de abrir
// e daí de seis em seis horas.
@Composable
fun AvisosDeVersao(engine: TradingEngine) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences handle is fetched only once while this composable stays in
    // composition.
    val prefs = remember { context.getSharedPreferences("GarimpeiroPrefs", Context.MODE_PRIVATE) }

    // O que mudou nesta versão: quando o usuário abre o
    // app depois de uma atualização (e não é a primeira
    // vez), mostra as novidades uma vez só e grava a
    // versão como já vista.
    val versaoAtual = remember { Atualizacao.versaoInstalada(context).first }
    val botRodando by engine.botRodando.collectAsState()
    // The block runs once and writes VERSAO_VISTA right away, so the list shows at most once per
    // version even if the app closes before OK. For example, if the stored value is "1.2", the
    // installed version is "1.3" and USER_TOKEN exists, the result is NOVIDADES["1.3"], which is
    // null when the map has no entry for that version.
    var novidades by remember {
        val vista = prefs.getString("VERSAO_VISTA", null)
        // usuário existente = já tinha login ou config antes
        // (instalação novinha começa em branco e não vê lista)
        val usuarioAntigo = vista != null ||
            prefs.contains("USER_TOKEN") || prefs.contains("CFG_MERCADO")
        prefs.edit().putString("VERSAO_VISTA", versaoAtual).apply()
        mutableStateOf(
            if (vista != versaoAtual && usuarioAntigo) Atualizacao.NOVIDADES[versaoAtual] else null
        )
    }
    // Keyed on Unit, the loop lives as long as this composable does. Exceptions are swallowed so
    // the loop keeps going. A null result leaves any earlier offer as it was. The long delay is
    // 6·60·60·1000 = 21,600,000 ms.
    LaunchedEffect(Unit) {
        // Uma conferida logo depois de abrir e daí em diante
        // de seis em seis horas.
        delay(6_000)
        while (true) {
            try {
                val conferida = Atualizacao.procurar(context)
                if (conferida != null) Atualizacao.disponivel.value = conferida
            } catch (_: Exception) {}
            delay(6 * 60 * 60 * 1000L)
        }
    }
    val nova by Atualizacao.disponivel.collectAsState()
    // Null means no download is running; otherwise it holds 0 to 100 as reported by baixar.
    var baixando by remember { mutableStateOf<Int?>(null) }  // porcentagem durante o download
    var erro by remember { mutableStateOf<String?>(null) }

    // While an update is on offer, the news dialog is held back and only appears once disponivel
    // goes back to null.
    novidades?.takeIf { nova == null }?.let { lista ->
        AlertDialog(
            onDismissRequest = { novidades = null },
            confirmButton = { Button(onClick = { novidades = null }) { Text("OK") } },
            title = { Text("📰 Novidades da versão $versaoAtual") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    lista.forEach {
                        Text("• $it", fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
                    }
                }
            }
        )
    }
    // When no update is on offer, composition stops here and the dialog below is never built.
    val info = nova ?: return

    // Tapping outside closes the dialog only for an optional update when no download is running,
    // and it does so by clearing the shared offer.
    AlertDialog(
        onDismissRequest = {
            if (!info.obrigatoria && baixando == null) Atualizacao.disponivel.value = null
        },
        confirmButton = {
            // Só libera enquanto não está baixando e com o
            // robô do celular parado
            Button(
                enabled = baixando == null && !botRodando,
                onClick = {
                    scope.launch {
                        // The old error is cleared and progress is set to 0 first. This disables
                        // the button at once, before baixar reports anything.
                        erro = null
                        baixando = 0
                        try {
                            // Each progress callback updates the percentage. Once baixar returns,
                            // progress goes back to null and the button is enabled again.
                            Atualizacao.baixar(context, info) { baixando = it }
                            baixando = null
                        } catch (e: Exception) {
                            baixando = null
                            // Falls back to a fixed text when the exception has no message, so the
                            // error branch always has something to show.
                            erro = e.message ?: "falha no download"
                        }
                    }
                }
            ) { Text("Atualizar") }
        },
        dismissButton = {
            if (erro != null) {
                // Plano B: se o download de dentro do app não
                // rolou, abre a atualização direto no navegador
                TextButton(onClick = { Atualizacao.abrirNoSite(context) }) { Text("Baixar pelo site") }
            } else if (!info.obrigatoria && baixando == null) {
                // Clearing the shared offer closes the dialog, and a later check may offer the
                // update again.
                TextButton(onClick = { Atualizacao.disponivel.value = null }) { Text("Depois") }
            }
        },
        title = { Text("📲 Versão nova do Garimpeiro: ${info.versao}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The "what changed" header and its spacing appear only when the offer carries a
                // non-empty list.
                if (info.novidades.isNotEmpty()) {
                    Text("O que mudou:", fontWeight = FontWeight.Bold)
                    info.novidades.forEach {
                        Text("• $it", fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                }
                when {
                    // The branches are checked in order: progress beats error, error beats the
                    // running robot, and the install instructions show only when none of them
                    // apply.
                    baixando != null -> {
                        Text("Baixando... ${baixando}%")
                        // The percentage becomes a fraction, so 45 becomes 0.45. The fallback to 0
                        // only satisfies the nullable type, since this branch already needs a
                        // non-null value.
                        LinearProgressIndicator(
                            progress = (baixando ?: 0) / 100f,
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        )
                    }
                    erro != null -> {
                        Text("Não deu para atualizar: $erro.\nTente de novo ou baixe pelo site.")
                    }
                    // o robô do celular precisa estar parado para atualizar
                    botRodando -> Text(
                        "Pare o robô do celular antes de atualizar.",
                        fontWeight = FontWeight.Bold
                    )
                    else -> {
                        Text(
                            "Suas configurações e o login continuam depois de atualizar. " +
                            "Quando abrir a tela do Android, toque em \"Atualizar\" " +
                            "(em alguns celulares, \"Instalar\"). O robô da nuvem não para."
                        )
                    }
                }
            }
        },
    )
}
