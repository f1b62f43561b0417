package ru.obbevan.geoplaner.fragment

import kotlinx.coroutines.CoroutineScope
import ru.obbevan.geoplaner.net.entity.PaymentsDTO

/**
 * Suspend lambda that creates a payment with the current session and returns the Long from
 * createPayment.
 */
internal class CreatePaymentRequest(
    private val fragment: PaymentFragment,
    private val paymentsDTO: PaymentsDTO
) : suspend (CoroutineScope) -> Long {
    /**
     * The scope argument is unused; it only satisfies the function type.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        fragment.apiClient.createPayment(fragment.userContext.sessionId, paymentsDTO)
}
