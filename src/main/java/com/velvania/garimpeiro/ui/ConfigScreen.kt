/*
 * Configuração: where the robot runs (phone or cloud), the cloud link and its subscription, and
 * the robot's eight settings, each saved as it is typed.
 */
package com.velvania.garimpeiro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import kotlinx.coroutines.launch

@Composable
fun ConfigScreen(engine: TradingEngine) {
    val scope = rememberCoroutineScope()
    val modoNuvem by Nuvem.modoNuvem.collectAsState()
    val assinatura by Nuvem.assinatura.collectAsState()
    val ocupado by Nuvem.ocupado.collectAsState()
    // A resposta do último toque (recusa, erro ou "Nuvem ligada ✅").
    var resposta by remember { mutableStateOf("") }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Onde o robô roda", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(false to "📱 Celular", true to "☁ Nuvem").forEach { (nuvem, nome) ->
                FilterChip(
                    selected = modoNuvem == nuvem,
                    onClick = { resposta = Nuvem.escolherModo(nuvem) ?: "" },
                    label = { Text(nome) }
                )
            }
        }
        if (modoNuvem) {
            Button(enabled = !ocupado, onClick = { scope.launch { resposta = Nuvem.ligarNaNuvem() } }) {
                Text("☁ Ligar na nuvem")
            }
            assinatura?.let { a ->
                Text(a.texto)
                if (!a.ativa && a.pagamentoDisponivel) {
                    Button(enabled = !ocupado, onClick = { scope.launch { resposta = Nuvem.pagar() } }) {
                        Text("Pagar R$ %.2f (%d dias)".format(a.preco, a.dias))
                    }
                }
            }
        }
        if (resposta.isNotEmpty()) Text(resposta, fontWeight = FontWeight.Bold)

        Text("Robô", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
        listOf(
            Triple("Mercado (ex.: R_100)", "CFG_MERCADO", engine.volatilidade),
            Triple("Valor inicial", "CFG_VALOR_INICIAL", engine.valor_inicial),
            Triple("Entrar após quantas repetições", "CFG_REPETICOES", engine.entrar_apos_quantas_repeticoes),
            Triple("Meta", "CFG_META", engine.meta),
            Triple("Máximo de loss seguidos", "CFG_MAX_LOSS", engine.maximo_de_loss_seguidos),
            Triple("Opção de gale", "CFG_GALE", engine.opcao_de_gale),
            Triple("Parcelas de martingale", "CFG_PARCELAS", engine.parcelas_de_martingale),
            Triple("Lucro após win", "CFG_LUCRO_APOS_WIN", engine.lucro_apos_win),
        ).forEach { (rotulo, chave, valor) ->
            var texto by remember { mutableStateOf(valor.toString()) }
            // Um texto que não vale para o ajuste fica em vermelho e não é salvo.
            var valido by remember { mutableStateOf(true) }
            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it; valido = engine.ajustar(chave, it) },
                label = { Text(rotulo) },
                isError = !valido,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
