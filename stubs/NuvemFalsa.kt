/*
 * STAND-IN for the cloud server (another program, not rebuilt here). It serves on loopback exactly
 * the calls that Nuvem and Atualizacao make, keeps its state in memory and answers from what the
 * app sends. It is also the billing service, so it answers unpaid: paying gives an address that
 * changes nothing, and the robot is refused while unpaid; only test code sets `pago`. It runs no
 * trading: a started robot just reports the market it was given.
 *
 * Run: NuvemFalsa PORTA TOKEN=CONTA ... [--obrigatoria]
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class NuvemFalsa(
    /** Os tokens da Deriv que ela aceita, cada um com a sua conta. */
    private val tokens: Map<String, String>,
    private val obrigatoria: Boolean = false,
) {
    /** Só o código de teste muda: a cobrança aqui nunca confirma um pagamento. */
    @Volatile var pago = false

    private val servidor = MockWebServer()
    private val sessoes = ConcurrentHashMap<String, String>()          // sessão -> conta
    private val resumos = ConcurrentHashMap<String, JsonObject>()      // conta -> resumo
    private val canais = ConcurrentHashMap<String, MutableList<WebSocket>>()
    /** O pacote da versão nova: bytes quaisquer, grandes o bastante para o progresso andar. */
    private val pacote = ByteArray(512 * 1024) { (it % 251).toByte() }

    val endereco: String get() = servidor.url("/").toString().trimEnd('/')

    fun iniciar(porta: Int = 0) {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = responder(request)
        }
        servidor.start(InetAddress.getLoopbackAddress(), porta)
    }

    fun parar() = servidor.shutdown()

    /** Manda um evento do canal ao vivo a quem acompanha a conta. */
    fun enviar(conta: String, evento: JsonObject) {
        canais[conta].orEmpty().forEach { it.send(evento.toString()) }
    }

    private fun json(codigo: Int, corpo: JsonObject) =
        MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json").setBody(corpo.toString())

    private fun recusa(codigo: Int, detalhe: String) = json(codigo, JsonObject().apply { addProperty("detail", detalhe) })

    private fun ok() = json(200, JsonObject().apply { addProperty("ok", true) })

    private fun assinatura() = JsonObject().apply {
        addProperty("ativa", pago)
        addProperty("texto", if (pago) "Assinatura ativa." else "Assinatura inativa: o robô da nuvem roda só com ela paga.")
        addProperty("preco", 9.90)
        addProperty("dias", 30)
        addProperty("dias_restantes", if (pago) 30 else 0)
        addProperty("pagamento_disponivel", true)
    }

    private fun evento(tipo: String, campo: String? = null, dados: JsonObject? = null) = JsonObject().apply {
        addProperty("tipo", tipo)
        if (campo != null) add(campo, dados)
    }

    private fun resumo(conta: String) = resumos.getOrPut(conta) {
        JsonObject().apply {
            addProperty("rodando", false)
            addProperty("mensagem", "")
            addProperty("lucro", 0.0); addProperty("ganhos", 0); addProperty("perdas", 0); addProperty("maior_seq", 0)
            addProperty("saldo", 1000.0)
            add("mercados", JsonArray())
        }
    }

    private fun responder(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val caminho = url.encodedPathSegments
        val conta = sessoes[req.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
        val corpo = req.body.readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
        return when {
            url.encodedPath == "/api/sessao" -> {
                val contaDoToken = tokens[corpo?.get("token")?.asString] ?: return recusa(401, "Token da Deriv recusado.")
                val sessao = UUID.randomUUID().toString()
                sessoes[sessao] = contaDoToken
                json(200, JsonObject().apply {
                    addProperty("sessao", sessao)
                    add("assinaturas", JsonObject().apply { add(ROBO, assinatura()) })
                })
            }
            url.encodedPath == "/api/versao" -> json(200, JsonObject().apply {
                addProperty("versao", "1.4")
                addProperty("codigo", 14)
                addProperty("obrigatoria", obrigatoria)
                add("novidades", JsonArray().apply { add("Versão de teste servida pela nuvem falsa.") })
                addProperty("endereco", "$endereco/baixar/garimpeiro-1.4.apk")
            })
            url.encodedPath == "/baixar/garimpeiro-1.4.apk" -> MockResponse().setBody(Buffer().write(pacote))
            url.encodedPath == "/pagamento" -> MockResponse().setBody("Pagamento de teste: nada é cobrado.")
            url.encodedPath == "/api/ao-vivo" -> MockResponse().withWebSocketUpgrade(Canal(conta, url.queryParameter("conta"), url.queryParameter("robo")))
            conta == null -> recusa(401, "Sessão desconhecida.")
            url.encodedPath == "/api/assinatura" -> json(200, assinatura())
            url.encodedPath == "/api/assinatura/pagar" -> json(200, JsonObject().apply {
                addProperty("endereco", "$endereco/pagamento?robo=${corpo?.get("robo")?.asString}")
            })
            caminho.size == 5 && caminho[1] == "robo" -> comando(caminho[2], caminho[3], caminho[4], conta, corpo)
            else -> recusa(404, "Não existe: ${url.encodedPath}")
        }
    }

    /** POST /api/robo/{robo}/{conta}/iniciar|parar|zerar */
    private fun comando(robo: String, alvo: String, acao: String, conta: String, corpo: JsonObject?): MockResponse {
        if (robo != ROBO) return recusa(404, "Robô desconhecido.")
        if (alvo != conta) return recusa(403, "Essa conta não é a da sua sessão.")
        val r = resumo(conta)
        when (acao) {
            "iniciar" -> {
                if (!pago) {
                    return json(200, JsonObject().apply {
                        addProperty("ok", false)
                        addProperty("mensagem", "A assinatura não está ativa: pague para o robô rodar na nuvem.")
                    })
                }
                val config = corpo?.getAsJsonObject("config") ?: JsonObject()
                r.addProperty("rodando", true)
                r.addProperty("mensagem", "")
                r.add("mercados", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("simbolo", config.get("mercado")?.asString)
                        addProperty("nome", config.get("mercado")?.asString)
                        addProperty("repeticoes_para_entrar", config.get("entrar_apos_quantas_repeticoes")?.asInt)
                        addProperty("entrada", config.get("valor_inicial")?.asDouble)
                    })
                })
            }
            "parar" -> {
                r.addProperty("rodando", false)
                r.addProperty("mensagem", "Parado pelo celular.")
            }
            "zerar" -> {
                listOf("lucro", "ganhos", "perdas", "maior_seq").forEach { r.addProperty(it, 0) }
                return ok()
            }
            else -> return recusa(404, "Comando desconhecido.")
        }
        enviar(conta, evento("estado").apply {
            addProperty("rodando", r.get("rodando").asBoolean)
            addProperty("mensagem", r.get("mensagem").asString)
        })
        enviar(conta, evento("resumo", "dados", r))
        return ok()
    }

    /** O canal ao vivo de uma sessão: recusa com 4401/4403/4404, senão manda o estado atual. */
    private inner class Canal(val conta: String?, val pedida: String?, val robo: String?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            when {
                conta == null -> webSocket.close(4401, "sessão desconhecida")
                robo != ROBO -> webSocket.close(4404, "robô desconhecido")
                pedida != conta -> webSocket.close(4403, "conta de outra sessão")
                else -> {
                    canais.getOrPut(conta) { CopyOnWriteArrayList() }.add(webSocket)
                    webSocket.send(evento("resumo", "dados", resumo(conta)).toString())
                    webSocket.send(evento("operacoes").apply { add("lista", JsonArray()) }.toString())
                    webSocket.send(evento("assinatura", "dados", assinatura()).toString())
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            canais[conta.orEmpty()]?.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            canais[conta.orEmpty()]?.remove(webSocket)
        }
    }

    companion object {
        const val ROBO = "garimpeiro-mobile"
    }
}

fun main(args: Array<String>) {
    val nuvem = NuvemFalsa(
        args.drop(1).filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") },
        obrigatoria = "--obrigatoria" in args,
    )
    nuvem.iniciar(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("Nuvem falsa em ${nuvem.endereco}")
}
