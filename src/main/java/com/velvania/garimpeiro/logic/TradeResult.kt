package com.velvania.garimpeiro.logic

/** Uma operação do robô; aberta enquanto o resultado não saiu (e então ganhou é false). */
data class TradeResult(
    val hora: String,
    val tipo: String,
    val valor: Double,
    val lucro: Double,
    val ganhou: Boolean,
    val id: String,
    val aberta: Boolean,
)
