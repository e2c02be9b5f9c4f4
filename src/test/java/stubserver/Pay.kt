package stubserver

/** Test code only: the order is paid, as a payment provider would report it; the stand-in hands out what it bought on the owner's next request. */
fun StubServer.pay(orderId: String) {
    orders.getValue(orderId).apply { status = "paid"; paidAt = System.currentTimeMillis() }
}
