/*
 * Tracks a trading robot that runs on a remote server instead of on the phone, and sends it
 * commands. The phone first posts its broker token to create a session, which is saved in shared
 * preferences together with the on/off mode; every later HTTP call sends that session as a bearer
 * token. Commands such as start, stop, reset and pay are blocking HTTP calls on the IO dispatcher.
 * A WebSocket pushes state, summary, trade and subscription events into the StateFlows the screen
 * observes. A generation counter ties each socket's callbacks and retry timers to the current
 * connection, so stale ones do nothing.
 */
package com.velvania.garimpeiro.logic

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * Cliente para o Garimpeiro rodar NA NUVEM (no servidor) em vez de
 * neste celular.
 *
 * Na nuvem é o servidor que opera na conta da Deriv. O celular manda o
 * token uma vez ao ligar; depois só pede para iniciar, parar, zerar ou
 * pagar a assinatura, e acompanha o estado pelo canal ao vivo.
 */
object Nuvem {

    // ─── Estado (a tela lê) ─────────────────────────────────────────────

    data class Resumo(
        val rodando: Boolean = false,
        val finalizando: Boolean = false,
        val mensagem: String = "",
        val lucro: Double = 0.0,
        val ganhos: Int = 0,
        val perdas: Int = 0,
        val maiorSeq: Int = 0,
        val saldo: Double = 0.0,
        val mercado: MercadoNuvem? = null,
    )

    /** A linha do mercado que roda na nuvem. */
    data class MercadoNuvem(
        val simbolo: String = "",
        val nome: String = "",
        val preco: String = "...",
        val digito: Int? = null,
        val status: String = "Aguardando",
        val repeticao: Int = 0,
        val repeticoesParaEntrar: Int = 0,
        val entrada: Double = 0.0,
        val previsao: Int = 9,
        val modo: String = "",
    )

    /**
     * Subscription status as built by lerAssinatura, where absent or JSON-null fields fall back to
     * defaults, so a partial server object still yields a full value.
     */
    data class Assinatura(
        val ativa: Boolean,
        val texto: String,
        val preco: Double,
        val dias: Int,
        val diasRestantes: Int,
        val ate: String,
        val pagamentoDisponivel: Boolean,
    )

    /**
     * Each private MutableStateFlow is written only inside this object; the public StateFlow next
     * to it is the read-only view the screen collects.
     */
    private val _modoNuvem = MutableStateFlow(false)
    val modoNuvem: StateFlow<Boolean> = _modoNuvem.asStateFlow()
    /**
     * Server session token; empty means not linked, and most calls below return early or skip work
     * on that.
     */
    private val _sessao = MutableStateFlow("")
    val sessao: StateFlow<String> = _sessao.asStateFlow()
    /**
     * Null until the server reports a subscription, or again after esquecerTudo.
     */
    private val _assinatura = MutableStateFlow<Assinatura?>(null)
    val assinatura: StateFlow<Assinatura?> = _assinatura.asStateFlow()
    private val _resumo = MutableStateFlow(Resumo())
    val resumo: StateFlow<Resumo> = _resumo.asStateFlow()
    /**
     * Newest trade first, capped at 300 entries by the "operacao" branch of tratar.
     */
    private val _operacoes = MutableStateFlow<List<TradeResult>>(emptyList())
    val operacoes: StateFlow<List<TradeResult>> = _operacoes.asStateFlow()
    /**
     * Connection status line for the screen; empty once the socket is open.
     */
    private val _situacao = MutableStateFlow("")
    val situacao: StateFlow<String> = _situacao.asStateFlow()
    /**
     * True while a request started by a screen action is in flight; each such method clears it in
     * its finally block, so it also clears on failure.
     */
    private val _ocupado = MutableStateFlow(false)
    val ocupado: StateFlow<Boolean> = _ocupado.asStateFlow()

    /** Abre o endereço do pagamento. */
    var abrirNavegador: (String) -> Unit = { }

    /**
     * Stays null until carregar runs; prefs() then returns null and every save below is skipped
     * silently through the safe calls.
     */
    private var appContext: Context? = null
    /**
     * Payment watcher loop; kept so a second pagar or esquecerTudo can cancel it before starting
     * another.
     */
    private var vigiaPagamento: Job? = null

    /** Sobe a cada troca de canal; avisos de canais antigos são ignorados. */
    @Volatile
    private var geracao = 0

    /**
     * The open socket, or null when none; conectarSeDer checks it together with contaConectada to
     * avoid reopening a channel for the same account.
     */
    @Volatile
    private var ws: WebSocket? = null

    /**
     * Account the current socket was opened for; cleared on disconnect so the next conectarSeDer
     * always opens a new channel.
     */
    @Volatile
    private var contaConectada = ""

    // ─── Persistência ────────────────────────────────────────────────────

    private fun prefs() = appContext?.getSharedPreferences("GarimpeiroPrefs", Context.MODE_PRIVATE)

    /**
     * Loads the saved mode and session but opens no channel; a caller must still call
     * conectarSeDer.
     */
    fun carregar(ctx: Context) {
        // Keeps the application context rather than the caller's, so this process-wide object
        // holds no reference to a short-lived component.
        appContext = ctx.applicationContext
        prefs()?.let {
            _modoNuvem.value = it.getBoolean("NUVEM_MODO", false)
            _sessao.value = it.getString("NUVEM_SESSAO", "") ?: ""
        }
    }

    /**
     * Liga/desliga a nuvem. Recusa se o robô do celular estiver rodando,
     * e também com o robô da nuvem rodando ou finalizando. Devolve o
     * motivo da recusa, ou null.
     */
    fun escolherModo(nuvem: Boolean): String? {
        // Choosing the current mode again is a no-op, so repeated taps neither save nor reconnect.
        if (nuvem == _modoNuvem.value) return null
        // The phone robot is checked first, so when both robots are busy that message wins.
        if (TradingEngine.botRodando.value) {
            return "Pare o robô do celular antes de trocar para a nuvem."
        }
        val r = _resumo.value
        if (r.rodando || r.finalizando) {
            return "Pare o robô da nuvem antes de voltar para o celular."
        }
        // The mode is stored before connecting because conectarSeDer returns early unless
        // _modoNuvem is true; switching off closes the socket but keeps the session.
        _modoNuvem.value = nuvem
        prefs()?.edit()?.putBoolean("NUVEM_MODO", nuvem)?.apply()
        if (nuvem) conectarSeDer() else desconectarCanal()
        return null
    }

    // ─── HTTP ────────────────────────────────────────────────────────────

    /** Endereço do servidor: a variável GARIMPEIRO_NUVEM ou o padrão. */
    const val ENDERECO_PADRAO = "https://nuvem.example"
    /**
     * Used in every API path, in the live channel query and as the key into the server's
     * subscriptions object.
     */
    const val ROBO = "garimpeiro-mobile"

    /**
     * Reading the environment is wrapped so any failure falls back to the default, as does a blank
     * value; trailing slashes are trimmed so paths that start with "/" join without a double
     * slash.
     */
    var base: String = (try { System.getenv("GARIMPEIRO_NUVEM") } catch (e: Exception) { null })
        ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: ENDERECO_PADRAO

    // Mercados em que o robô da nuvem opera; os outros são recusados em iniciar().

    val MERCADOS_DA_NUVEM = setOf(
        "R_10", "R_25", "R_50", "R_75", "R_100",                        // Volatilidade
        "1HZ10V", "1HZ25V", "1HZ50V", "1HZ75V", "1HZ100V",              // Volatilidade de 1 segundo
        "RDBEAR", "RDBULL",                                              // Bear/Bull Market
    )

    /**
     * Never cancelled; it runs background subscription refreshes, reconnect timers and the payment
     * watcher.
     */
    private val escopo = CoroutineScope(Dispatchers.IO)
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * The 25-second call timeout bounds the whole request, from connect to reading the body.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /** Cliente do canal ao vivo: sem limite de leitura, com ping. */
    private val cliente = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Carries the HTTP status; code 0 is used for a 200 reply that lacks a required field.
     */
    private class ErroServidor(val codigo: Int, mensagem: String) : Exception(mensagem)

    /**
     * Reads the body once; a body that does not parse as a JSON object becomes an empty object, so
     * a 200 with bad JSON returns no fields instead of throwing.
     */
    private fun ler(resposta: Response): JsonObject {
        val texto = resposta.body?.string().orEmpty()
        val json = try {
            JsonParser.parseString(texto).asJsonObject
        } catch (e: Exception) {
            JsonObject()
        }
        // Any non-200 throws, using the string "detail" field when present; a 503 with an empty
        // body gives "O servidor respondeu 503.".
        if (resposta.code != 200) {
            throw ErroServidor(
                resposta.code,
                json.get("detail")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: "O servidor respondeu ${resposta.code}.",
            )
        }
        return json
    }

    private suspend fun chamar(metodo: String, caminho: String, corpo: JsonObject? = null): JsonObject =
        withContext(Dispatchers.IO) {
            // GET is sent without a body, and other methods always get one ("{}" when corpo is
            // null), since OkHttp refuses a POST without a request body.
            val conteudo = if (metodo == "GET") null else (corpo?.toString() ?: "{}").toRequestBody(json)
            // The session is read when the call is built, so a call made right after
            // esquecerSessao sends an empty bearer.
            val req = Request.Builder()
                .url(base + caminho)
                .addHeader("Authorization", "Bearer " + _sessao.value)
                .method(metodo, conteudo)
                .build()
            // use() closes the response after ler has read it, even when ler throws.
            http.newCall(req).execute().use { ler(it) }
        }

    /**
     * A null object gives a null result, which tratar treats as a cue to fetch the subscription
     * over HTTP.
     */
    private fun lerAssinatura(obj: JsonObject?): Assinatura? {
        if (obj == null) return null
        // Absent and JSON-null fields both read as an empty string.
        fun JsonObject.lerTextoDe(campo: String): String = get(campo)?.takeUnless { it.isJsonNull }?.asString ?: ""
        return Assinatura(
            ativa = obj.get("ativa")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            texto = obj.lerTextoDe("texto"),
            preco = obj.get("preco")?.takeUnless { it.isJsonNull }?.asDouble ?: 9.90,
            dias = obj.get("dias")?.takeUnless { it.isJsonNull }?.asInt ?: 30,
            diasRestantes = obj.get("dias_restantes")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            ate = obj.lerTextoDe("assinatura_ate"),
            pagamentoDisponivel = obj.get("pagamento_disponivel")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
        )
    }

    // ─── Ligar na nuvem ─────────────────────────────────────────────────

    /**
     * Manda o token da Deriv para o servidor criar a sessão. Usa a conta
     * do próprio celular.
     */
    suspend fun ligarNaNuvem(): String {
        // Both the broker token and the selected account must be set; nothing is sent otherwise.
        if (TradingEngine.token.isEmpty() || TradingEngine.contaSelecionada.isEmpty()) {
            return "Entre na sua conta da Deriv primeiro (aba Usuário)."
        }
        _ocupado.value = true
        return try {
            val corpo = JsonObject().apply {
                addProperty("token", TradingEngine.token)
                addProperty("app", "celular")
            }
            // Built directly instead of through chamar because no session exists yet, so no
            // Authorization header is sent.
            val resposta = withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("$base/api/sessao")
                    .post(corpo.toString().toRequestBody(json))
                    .build()
                http.newCall(req).execute().use { ler(it) }
            }
            // A 200 without "sessao" becomes ErroServidor code 0, which falls to the else branch
            // and shows this message.
            val novaSessao = resposta.get("sessao")?.asString
                ?: throw ErroServidor(0, "O servidor não respondeu certo.")
            _sessao.value = novaSessao
            prefs()?.edit()?.putString("NUVEM_SESSAO", novaSessao)?.apply()
            // The subscription is looked up under this robot's key; a missing map or key leaves it
            // null.
            _assinatura.value = lerAssinatura(
                resposta.getAsJsonObject("assinaturas")?.getAsJsonObject(ROBO),
            )
            // Disconnecting first forces a fresh socket with the new session even when a channel
            // for the same account is already open, which conectarSeDer alone would skip; nothing
            // opens if cloud mode is off.
            desconectarCanal()
            conectarSeDer()
            "Nuvem ligada ✅"
        } catch (e: ErroServidor) {
            when (e.codigo) {
                // Here 401 comes from the token exchange, so the broker login is blamed; elsewhere
                // 401 means the session ended and esquecerSessao runs.
                401 -> "A Deriv não aceitou o seu login. Entre de novo na Deriv " +
                    "(aba Usuário) e tente de novo."
                else -> e.message ?: "Não deu para ligar na nuvem."
            }
        } catch (e: Exception) {
            "Sem internet ou o servidor não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    suspend fun atualizarAssinatura() {
        // Without a session there is nothing to ask, so it returns without touching the current
        // value.
        if (_sessao.value.isEmpty()) return
        try {
            _assinatura.value = lerAssinatura(chamar("GET", "/api/assinatura?robo=$ROBO"))
        } catch (e: ErroServidor) {
            // An expired session is dropped; other server errors leave the last known subscription
            // in place.
            if (e.codigo == 401) esquecerSessao()
        } catch (e: Exception) {
            // Sem internet: a última assinatura conhecida segue valendo.
        }
    }

    // ─── Ligar / desligar / zerar / parar (o servidor opera, não este app)

    /** A configuração atual do celular, no formato que o servidor recebe. */
    fun configAtual(): JsonObject = JsonObject().apply {
        // Keys are the field names the server expects; values are read from TradingEngine at call
        // time.
        addProperty("mercado", TradingEngine.volatilidade)
        addProperty("valor_inicial", TradingEngine.valor_inicial)
        addProperty("entrar_apos_quantas_repeticoes", TradingEngine.entrar_apos_quantas_repeticoes)
        addProperty("meta", TradingEngine.meta)
        addProperty("maximo_de_loss_seguidos", TradingEngine.maximo_de_loss_seguidos)
        addProperty("opcao_de_gale", TradingEngine.opcao_de_gale)
        addProperty("parcelas_de_martingale", TradingEngine.parcelas_de_martingale)
        addProperty("lucro_apos_win", TradingEngine.lucro_apos_win)
    }

    private fun conta(): String = TradingEngine.contaSelecionada

    /** Começa a rodar na nuvem. Retorna a mensagem de erro, ou "" quando começou. */
    suspend fun iniciar(): String {
        if (_sessao.value.isEmpty()) return "Toque em \"☁ Ligar na nuvem\" primeiro (aba Configuração)."
        if (conta().isEmpty()) return "Entre na sua conta da Deriv primeiro (aba Usuário)."
        // Checked locally so an unsupported market never reaches the server.
        if (TradingEngine.volatilidade !in MERCADOS_DA_NUVEM) {
            return "Na nuvem o Garimpeiro opera só nos mercados Volatilidade 10, 25, 50, " +
                "75, 100, os de 1 segundo (10, 25, 50, 75, 100) e Bear/Bull Market. " +
                "Troque o mercado na aba Configuração."
        }
        _ocupado.value = true
        return try {
            // Opening the channel first lets the events that follow the start arrive; it is a
            // no-op when already connected to this account.
            conectarSeDer()
            val caminho = "/api/robo/$ROBO/${conta()}/iniciar"
            val resposta = chamar("POST", caminho, JsonObject().apply {
                add("config", configAtual())
            })
            if (resposta.get("ok")?.asBoolean == true) {
                // Marked running right away; later "estado" or "resumo" events overwrite this with
                // the server's view.
                _resumo.value = _resumo.value.copy(rodando = true, mensagem = "")
                ""
            } else {
                // A 200 without ok true is a refusal, shown with the server's "mensagem" when
                // present.
                resposta.get("mensagem")?.asString ?: "O servidor recusou."
            }
        } catch (e: ErroServidor) {
            if (e.codigo == 401) esquecerSessao()
            e.message ?: "O servidor recusou."
        } catch (e: Exception) {
            "Sem internet ou o servidor não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /** Retorna a mensagem de erro, ou "" quando mandou parar. */
    suspend fun parar(): String {
        _ocupado.value = true
        return try {
            // The reply body is ignored and resumo is not touched; the stopped state comes only
            // through the channel.
            chamar("POST", "/api/robo/$ROBO/${conta()}/parar")
            "" // o aviso de que parou chega pelo canal
        } catch (e: ErroServidor) {
            if (e.codigo == 401) esquecerSessao()
            "Não deu para parar agora: ${e.message}. Tente de novo."
        } catch (e: Exception) {
            "Sem internet: não deu para parar agora. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /** Zera o placar da conta na nuvem. Retorna a mensagem de erro, ou "". */
    suspend fun zerar(): String {
        // Unlike the other commands this does not set ocupado, and every failure, server errors
        // included, becomes one message with the exception text.
        return try {
            val resposta = chamar("POST", "/api/robo/$ROBO/${conta()}/zerar")
            if (resposta.get("ok")?.asBoolean == true) {
                _operacoes.value = emptyList()
                // Only the scoreboard fields are reset; saldo, mercado and the running flags are
                // kept.
                _resumo.value = _resumo.value.copy(lucro = 0.0, ganhos = 0, perdas = 0, maiorSeq = 0)
                ""
            } else {
                resposta.get("mensagem")?.asString ?: "O servidor recusou."
            }
        } catch (e: Exception) {
            "Não deu para limpar agora: ${e.message}"
        }
    }

    // ─── Assinatura (a cobrança é do servidor) ───────────────────────────

    suspend fun pagar(): String {
        if (_sessao.value.isEmpty()) return "Toque em \"☁ Ligar na nuvem\" primeiro."
        _ocupado.value = true
        return try {
            // The server returns the payment address; the phone only opens it.
            val endereco = chamar("POST", "/api/assinatura/pagar", JsonObject().apply {
                addProperty("robo", ROBO)
            }).get("endereco")?.asString
            if (endereco == null) {
                "O pagamento não abriu. Tente de novo."
            } else {
                abrirNavegador(endereco)
                // Cancelling the old watcher keeps at most one polling loop alive.
                vigiaPagamento?.cancel()
                // Confere a assinatura até o pagamento aparecer.
                vigiaPagamento = escopo.launch {
                    // The loop ends only when the subscription reads active or the job is
                    // cancelled; atualizarAssinatura swallows network errors, so a failed poll
                    // just waits 5 seconds and tries again.
                    while (_assinatura.value?.ativa != true) {
                        delay(5_000)
                        atualizarAssinatura()
                    }
                }
                ""
            }
        } catch (e: ErroServidor) {
            when (e.codigo) {
                // 503 is reported as the payment service being down; other codes show the server's
                // text.
                503 -> "O pagamento está fora do ar agora. Tente daqui a pouco."
                else -> e.message ?: "O pagamento não abriu."
            }
        } catch (e: Exception) {
            "Sem internet ou o servidor não respondeu."
        } finally {
            _ocupado.value = false
        }
    }

    /**
     * The mode flag is kept, so linking again with ligarNaNuvem reconnects without choosing cloud
     * mode again.
     */
    private fun esquecerSessao() {
        _sessao.value = ""
        prefs()?.edit()?.remove("NUVEM_SESSAO")?.apply()
        desconectarCanal()
        _situacao.value = "A sessão da nuvem venceu. Toque em \"☁ Ligar na nuvem\" de novo."
    }

    // ─── Testes ─────────────────────────────────────────────────────────

    internal fun usarSessaoParaTeste(s: String) {
        // Sets the session in memory only, without saving it or opening a channel.
        _sessao.value = s
    }

    /**
     * Resets in-memory state only; saved preferences are left as they are.
     */
    internal fun esquecerTudo() {
        desconectarCanal()
        vigiaPagamento?.cancel()
        _modoNuvem.value = false
        _sessao.value = ""
        _assinatura.value = null
        _resumo.value = Resumo()
        _operacoes.value = emptyList()
        _situacao.value = ""
        _ocupado.value = false
    }

    // ─── Canal ao vivo ──────────────────────────────────────────────────

    @Synchronized
    fun conectarSeDer() {
        // The channel needs cloud mode, a session and a selected account; any one missing means no
        // connection.
        val conta = conta()
        if (!_modoNuvem.value || _sessao.value.isEmpty() || conta.isEmpty()) return
        // An open socket for the same account is reused, so calling this before each command is
        // cheap.
        if (ws != null && contaConectada == conta) return
        desconectarCanal()
        contaConectada = conta
        // Trades and summary belonged to the previous account, so they are cleared before the new
        // stream fills them.
        _operacoes.value = emptyList()
        _resumo.value = Resumo()
        escopo.launch { atualizarAssinatura() }
        // desconectarCanal already bumped the counter; this bump gives the new socket its own
        // number, e.g. 4 becomes 5 then 6, and callbacks still carrying 4 are ignored.
        geracao++
        abrirCanal(conta, geracao)
    }

    @Synchronized
    fun desconectarCanal() {
        // Bumped before closing, so this socket's own onClosed, which arrives later with the old
        // number, neither reports nor retries.
        geracao++
        ws?.close(1000, null)
        ws = null
        contaConectada = ""
    }

    private fun abrirCanal(conta: String, minha: Int) {
        // The HTTP scheme is swapped for the WebSocket one, so an https base yields a wss channel
        // and http yields ws.
        val endereco = base.replace("https://", "wss://").replace("http://", "ws://") +
            "/api/ao-vivo?robo=$ROBO&conta=$conta"
        val req = Request.Builder()
            .url(endereco)
            .addHeader("Authorization", "Bearer " + _sessao.value)
            .build()
        _situacao.value = "Conectando à nuvem..."
        // ws is assigned when the socket is created, before it opens, so conectarSeDer sees a
        // channel in progress and does not open a second one.
        ws = cliente.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Only the current socket may clear the status line.
                if (minha == geracao) _situacao.value = ""
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (minha != geracao) return
                try {
                    // Text that is not a JSON object, or has fields of the wrong type, throws
                    // inside tratar and the event is dropped.
                    tratar(JsonParser.parseString(text).asJsonObject)
                } catch (e: Exception) {
                    // Mensagem que não deu para ler: ignora.
                }
            }

            // OkHttp reports onClosed only once the close is answered.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            // Normal closes pass their code so caiu can tell a refusal from a drop.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                caiu(minha, conta, code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure has no close code, so 0 is passed and it is always retried unless the
                // generation has moved on.
                caiu(minha, conta, 0)
            }
        })
    }

    /** O canal caiu: tenta de novo, menos quando o servidor recusou a sessão ou a conta. */
    @Synchronized
    private fun caiu(minha: Int, conta: String, codigo: Int) {
        // Stale sockets and the three refusal codes stop here, leaving the status line as it is.
        if (minha != geracao || codigo == 4401 || codigo == 4403 || codigo == 4404) return
        // Cleared so conectarSeDer can open a new channel during the wait.
        ws = null
        _situacao.value = "Sem conexão com a nuvem. Tentando de novo... (o robô continua operando lá)"
        // The retry runs 3 seconds later only if no connect or disconnect bumped geracao
        // meanwhile; if it did, that newer call owns the channel. The check and the bump hold the
        // same lock as connecting and disconnecting, so neither can slip in between.
        escopo.launch {
            delay(3_000)
            synchronized(Nuvem) {
                if (minha == geracao) {
                    geracao++
                    abrirCanal(conta, geracao)
                }
            }
        }
    }

    private fun tratar(ev: JsonObject) {
        // Events with an unknown or missing "tipo" are ignored.
        when (ev.get("tipo")?.asString) {
            "estado" -> {
                // "estado" changes only the running flags and the message; totals and market keep
                // their last values.
                val antes = _resumo.value
                val rodando = ev.get("rodando")?.asBoolean ?: false
                val finalizando = ev.get("finalizando")?.asBoolean ?: false
                val msg = ev.get("mensagem")?.takeUnless { it.isJsonNull }?.asString ?: ""
                _resumo.value = antes.copy(rodando = rodando, finalizando = finalizando, mensagem = msg)
                avisarSeParou(antes, rodando, finalizando, msg)
            }
            "resumo" -> {
                val antes = _resumo.value
                // "resumo" replaces the whole summary, so any field missing from it falls back to
                // its default.
                val novo = lerResumo(ev.getAsJsonObject("dados"))
                _resumo.value = novo
                avisarSeParou(antes, novo.rodando, novo.finalizando, novo.mensagem)
            }
            "operacao" -> {
                val op = lerOperacao(ev.getAsJsonObject("operacao"))
                val lista = _operacoes.value.toMutableList()
                // Upsert by id: a trade seen before is replaced in place, e.g. when an open trade
                // settles, and a new one goes to the front.
                val i = lista.indexOfFirst { it.id == op.id }
                if (i >= 0) lista[i] = op else lista.add(0, op)
                // Keeps the 300 newest, dropping the oldest from the end.
                _operacoes.value = lista.take(300)
            }
            "assinatura" -> {
                // A null subscription in the event triggers an HTTP fetch instead of clearing the
                // current value.
                val a = lerAssinatura(ev.getAsJsonObject("dados"))
                if (a != null) {
                    _assinatura.value = a
                } else {
                    escopo.launch { atualizarAssinatura() }
                }
            }
            "operacoes" -> {
                // A full list replaces the local one; a missing "lista" empties it.
                _operacoes.value = ev.getAsJsonArray("lista")?.map { lerOperacao(it.asJsonObject) }
                    ?: emptyList()
            }
        }
    }

    private fun avisarSeParou(antes: Resumo, rodando: Boolean, finalizando: Boolean, msg: String) {
        // Warns only on the move from running or finalizing to fully stopped with a reason; e.g.
        // rodando true before and rodando false with "Meta batida" now shows a notice, while a
        // stop with an empty message stays silent.
        if ((antes.rodando || antes.finalizando) && !rodando && !finalizando && msg.isNotEmpty()) {
            TradingEngine.mostrarAviso("☁ Robô da nuvem parou:\n$msg")
        }
    }

    /**
     * An absent field and a JSON null both yield the default; a value of the wrong type throws.
     */
    private fun texto(j: JsonObject, campo: String, padrao: String = ""): String =
        j.get(campo)?.takeUnless { it.isJsonNull }?.asString ?: padrao

    /**
     * An absent field and a JSON null both yield the default; a non-numeric value throws.
     */
    private fun inteiro(j: JsonObject, campo: String, padrao: Int = 0): Int =
        j.get(campo)?.takeUnless { it.isJsonNull }?.asInt ?: padrao

    /**
     * An absent field and a JSON null both yield the default; a non-numeric value throws.
     */
    private fun numero(j: JsonObject, campo: String, padrao: Double = 0.0): Double =
        j.get(campo)?.takeUnless { it.isJsonNull }?.asDouble ?: padrao

    /**
     * A missing "dados" object gives an empty, stopped summary.
     */
    internal fun lerResumo(d: JsonObject?): Resumo {
        if (d == null) return Resumo()
        // Only the first entry of "mercados" is shown; an empty or absent array leaves mercado
        // null.
        val m = d.getAsJsonArray("mercados")?.firstOrNull()?.asJsonObject
        val mercado = m?.let {
            MercadoNuvem(
                simbolo = texto(it, "simbolo"),
                nome = texto(it, "nome"),
                preco = texto(it, "preco", "..."),
                digito = it.get("digito")?.takeUnless { x -> x.isJsonNull }?.asInt,
                status = texto(it, "status", "Aguardando"),
                repeticao = inteiro(it, "repeticao"),
                repeticoesParaEntrar = inteiro(it, "repeticoes_para_entrar"),
                entrada = numero(it, "entrada"),
                previsao = inteiro(it, "previsao", 9),
                modo = texto(it, "modo"),
            )
        }
        // Booleans use the same absent-or-null fallback as the helpers, defaulting to false.
        return Resumo(
            rodando = d.get("rodando")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            finalizando = d.get("finalizando")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            mensagem = texto(d, "mensagem"),
            lucro = numero(d, "lucro"),
            ganhos = inteiro(d, "ganhos"),
            perdas = inteiro(d, "perdas"),
            maiorSeq = inteiro(d, "maior_seq"),
            saldo = numero(d, "saldo"),
            mercado = mercado,
        )
    }

    /** Uma operação da nuvem; ganhou nulo quer dizer que ainda está aberta. */
    internal fun lerOperacao(o: JsonObject): TradeResult {
        // Kept nullable so that a trade still open can be told apart from a loss.
        val ganhou = o.get("ganhou")?.takeUnless { it.isJsonNull }?.asBoolean
        // Without a contract label, one is built from the barrier, e.g. barreira "5" gives "Abaixo
        // de 5".
        val tipo = texto(o, "contrato_texto").ifEmpty { "Abaixo de " + texto(o, "barreira") }
        // Arguments are positional: the fifth is true only for a win, so open trades count as not
        // won, and the last is true while the result is still null.
        return TradeResult(
            texto(o, "hora"),
            tipo,
            numero(o, "valor"),
            numero(o, "lucro"),
            ganhou == true,
            texto(o, "id"),
            ganhou == null,
        )
    }
}
