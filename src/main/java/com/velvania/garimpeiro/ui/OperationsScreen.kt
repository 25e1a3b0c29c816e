/*
 * Operações: the cloud robot's connection line, summary, market line and trades, with start, stop
 * and reset. With cloud mode off it only says where to turn it on.
 */
package com.velvania.garimpeiro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
fun OperationsScreen(engine: TradingEngine) {
    val modoNuvem by Nuvem.modoNuvem.collectAsState()
    if (!modoNuvem) {
        Text("O robô está no modo celular. Para operar pela nuvem, escolha \"☁ Nuvem\" na aba Configuração.",
            Modifier.padding(16.dp))
        return
    }
    val scope = rememberCoroutineScope()
    val situacao by Nuvem.situacao.collectAsState()
    val resumo by Nuvem.resumo.collectAsState()
    val operacoes by Nuvem.operacoes.collectAsState()
    val ocupado by Nuvem.ocupado.collectAsState()
    // A resposta do último botão; "" quando o servidor aceitou.
    var resposta by remember { mutableStateOf("") }

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        if (situacao.isNotEmpty()) Text(situacao)
        Text(
            when {
                resumo.finalizando -> "☁ Finalizando..."
                resumo.rodando -> "☁ Robô rodando"
                else -> "☁ Robô parado"
            },
            fontWeight = FontWeight.Bold
        )
        if (resumo.mensagem.isNotEmpty()) Text(resumo.mensagem)
        Text("Lucro: %.2f   Ganhos: %d   Perdas: %d".format(resumo.lucro, resumo.ganhos, resumo.perdas))
        Text("Maior sequência: %d   Saldo: %.2f".format(resumo.maiorSeq, resumo.saldo))
        resumo.mercado?.let { m ->
            Text("${m.nome} (${m.simbolo}) ${m.preco}  dígito ${m.digito ?: "-"}  ${m.status}  " +
                "${m.repeticao}/${m.repeticoesParaEntrar}  entrada %.2f  previsão ${m.previsao}  ${m.modo}".format(m.entrada))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            Button(enabled = !ocupado, onClick = { scope.launch { resposta = Nuvem.iniciar() } }) { Text("▶ Iniciar") }
            Button(enabled = !ocupado, onClick = { scope.launch { resposta = Nuvem.parar() } }) { Text("■ Parar") }
            OutlinedButton(enabled = !ocupado, onClick = { scope.launch { resposta = Nuvem.zerar() } }) { Text("Zerar") }
        }
        if (resposta.isNotEmpty()) Text(resposta, fontWeight = FontWeight.Bold)
        LazyColumn {
            items(operacoes, key = { it.id }) { op ->
                val fim = when {
                    op.aberta -> "aberta"
                    op.ganhou -> "ganhou"
                    else -> "perdeu"
                }
                Text("${op.hora}  ${op.tipo}  %.2f  %+.2f  $fim".format(op.valor, op.lucro))
            }
        }
    }
}
