/*
 * Usuário: opens the broker's login page in the browser, lists the accounts that its return link
 * brings (acct1/token1/cur1, acct2/…) and makes the tapped one the robot's account.
 */
package com.velvania.garimpeiro.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvania.garimpeiro.R
import com.velvania.garimpeiro.logic.TradingEngine

/** Id do app na Deriv (o público de testes); o registrado para o Garimpeiro volta em garimpeiro://login. */
const val APP_ID = "1089"
const val ENDERECO_LOGIN = "https://oauth.deriv.com/oauth2/authorize?app_id=$APP_ID"

@Composable
fun LoginScreen(engine: TradingEngine) {
    val context = LocalContext.current
    val retorno by RetornoLogin.uri.collectAsState()
    // Conta, token e moeda de cada número, até o primeiro que falta.
    val contas = retorno?.let { uri ->
        generateSequence(1) { it + 1 }
            .map { i -> Triple(uri.getQueryParameter("acct$i"), uri.getQueryParameter("token$i"), uri.getQueryParameter("cur$i")) }
            .takeWhile { it.first != null && it.second != null }
            .toList()
    }.orEmpty()

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.ic_app_logo), "Garimpeiro", Modifier.size(96.dp))
        Button(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ENDERECO_LOGIN))) },
            modifier = Modifier.padding(vertical = 12.dp)
        ) { Text("Entrar na Deriv") }
        if (contas.isNotEmpty()) Text("Escolha a conta:", fontWeight = FontWeight.Bold)
        contas.forEach { (conta, token, moeda) ->
            OutlinedButton(onClick = { engine.escolherConta(conta!!, token!!) }, Modifier.fillMaxWidth()) {
                Text("$conta ${moeda.orEmpty()}")
            }
        }
        if (engine.contaSelecionada.isNotEmpty()) {
            Text("Conta escolhida: ${engine.contaSelecionada}", Modifier.padding(top = 12.dp))
        }
    }
}
