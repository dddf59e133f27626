/*
 * Holds the single immutable UI state of the GallaVik Android app and the view model that drives
 * sign-in and sign-up through it. GallaVikUiState is one large data class with a default for
 * every field, so a fresh instance describes a signed-out app with nothing loaded; the smaller
 * data classes and the enum describe nested parts of that state. GallaVikAppViewModel keeps the
 * state in a MutableStateFlow and changes it only through update with copy, so each change
 * replaces the whole snapshot. Its auth methods first check and normalise input synchronously,
 * then call GallaVikApiClient inside viewModelScope and write the outcome back. Registration
 * must succeed before verifyRegistration, because the code is checked against the email that
 * registration stores in pendingAuthEmail.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient

/**
 * Центральное состояние Android-приложения GallaVik.
 */
data class GallaVikUiState(
    val isAuthenticated: Boolean = false,
    val isAuthGateCollapsed: Boolean = false,
    val showAuthRequiredDialog: Boolean = false,
    val pendingCheckout: Boolean = false,
    val currentUserId: String? = null,
    val currentUserEmail: String? = null,
    val currentUserName: String? = null,
    val currentUserRole: String? = null,
    val pendingAuthEmail: String = "",
    val isRegistering: Boolean = false,
    val isAuthLoading: Boolean = false,
    val authToken: String? = null,
    val profileSubtitle: String = "Покупки, возвраты, уведомления и поддержка",
    val products: List<Product> = emptyList(),
    val productsTotal: Int = 0,
    val productsTotalPages: Int = 1,
    val productsTotalSource: ProductsTotalSource = ProductsTotalSource.UNKNOWN,
    val isLoadingMoreProducts: Boolean = false,
    val productCategories: List<String> = emptyList(),
    val productBrands: List<String> = emptyList(),
    val catalogFilters: CatalogFilterCriteria? = null,
    val isLoadingCategoryRenewal: Boolean = false,
    val categoryRenewalStatus: String? = null,
    val partners: List<Partner> = emptyList(),
    val isLoadingCatalog: Boolean = false,
    val selectedProductId: String? = null,
    val productReviews: List<ProductReview> = emptyList(),
    val productReviewStats: ProductReviewStats? = null,
    val productReviewSummary: String = "",
    val isReviewSummaryLoading: Boolean = false,
    val isReviewsLoading: Boolean = false,
    val orders: List<Order> = emptyList(),
    val isLoadingOrders: Boolean = false,
    val isPaymentLoading: Boolean = false,
    val paymentStatus: String? = null,
    val isReturnLoading: Boolean = false,
    val isReviewLoading: Boolean = false,
    val isTrackingSaving: Boolean = false,
    val trackingPreviewResult: DeliveryTrackingPreviewResult? = null,
    val trackingPreviewError: String? = null,
    val selectedOrderId: String? = null,
    val selectedOrderTracking: DeliveryTrackingStatus? = null,
    val isTrackingLoading: Boolean = false,
    val trackingError: String? = null,
    val returnRequests: List<ReturnRequest> = emptyList(),
    val isLoadingReturns: Boolean = false,
    val orderReturnStatuses: Map<String, String> = emptyMap(),
    val notifications: List<InAppNotification> = emptyList(),
    val receivedCashbacks: List<ReceivedCashback> = emptyList(),
    val welcomeBonusState: WelcomeBonusState = WelcomeBonusState(),
    val recommendationSettings: RecommendationSettings = RecommendationSettings(),
    val wishlist: List<WishlistItem> = emptyList(),
    val isLoadingWishlist: Boolean = false,
    val comparisonItems: List<Product> = emptyList(),
    val recommendations: List<Product> = emptyList(),
    val isLoadingRecommendations: Boolean = false,
    val correlationRecommendations: List<Product> = emptyList(),
    val isLoadingCorrelations: Boolean = false,
    val correlationSourceName: String? = null,
    val lastViewedProducts: List<Product> = emptyList(),
    val preferredCategories: List<RecommendationCategory> = emptyList(),
    val blockedCategoryIds: Set<String> = emptySet(),
    val recentSearches: List<RecentSearchEntry> = emptyList(),
    val pvzPoints: List<PvzPoint> = emptyList(),
    val isLoadingPvz: Boolean = false,
    val reliabilityOverview: ReliabilityOverview? = null,
    val productTrends: List<ProductTrend> = emptyList(),
    val trendsDays: Int = 30,
    val trendSearches: List<TrendSearchItem> = emptyList(),
    val flashSaleProducts: List<Product> = emptyList(),
    val nearbyDeals: List<Product> = emptyList(),
    val marketAlerts: List<MarketAlert> = emptyList(),
    val homeSections: HomeFeedSections? = null,
    val qaArcadeGames: List<QaArcadeGame> = emptyList(),
    val qaArcadeRuns: List<QaArcadeRun> = emptyList(),
    val qaArcadeLeaderboard: List<QaArcadeLeaderboardEntry> = emptyList(),
    val selectedQaArcadeGameId: String? = null,
    val isQaArcadeLoading: Boolean = false,
    val isQaArcadeSubmitting: Boolean = false,
    val identityRequest: IdentityVerificationRequest? = null,
    val identityProviderHints: IdentityProviderHints? = null,
    val identityConfig: IdentityVerificationConfigResponse? = null,
    val identityMedia: List<IdentityMediaItem> = emptyList(),
    val identityComplete: Boolean = false,
    val identityWorkflow: IdentityWorkflowResponse? = null,
    val identitySubmissionSummary: String? = null,
    val completedIdentityWorkflowKeys: Set<String> = emptySet(),
    val isIdentityLoading: Boolean = false,
    val identityMessage: String? = null,
    val managedUserRoles: List<User> = emptyList(),
    val isRoleManagementLoading: Boolean = false,
    val analyticsDashboard: AnalyticsDashboard? = null,
    val isSanctioned: Boolean = false,
    val isRiskLoading: Boolean = false,
    val riskStatus: String? = null,
    val legalStatus: LegalStatusResponse? = null,
    val legalAgreed: Boolean = false,
    val isLegalLoading: Boolean = false,
    val appImportXml: String = "",
    val appImportJson: String = "",
    val appImportAutoline: String = "",
    val isAppMetadataLoading: Boolean = false,
    val appImportMessage: String? = null,
    val moderationQueue: List<ModerationQueueItem> = emptyList(),
    val isModerationLoading: Boolean = false,
    val moderationMessage: String? = null,
    val returnArchive: List<ReturnRequest> = emptyList(),
    val isReturnArchiveLoading: Boolean = false,
    val localityOverview: LocalityEmissionOverview? = null,
    val localityToken: String? = null,
    val localityRequests: List<LocalityQuoteRequest> = emptyList(),
    val localityMessage: String? = null,
    val isLocalityLoading: Boolean = false,
    val groupBuySessions: List<GroupBuySession> = emptyList(),
    val activeGroupBuyProductId: String? = null,
    val activeGroupBuy: GroupBuySession? = null,
    val isGroupBuyLoading: Boolean = false,
    val identityReviews: List<IdentityReviewQueueItem> = emptyList(),
    val isIdentityReviewLoading: Boolean = false,
    val error: String? = null,
    val isPageLoading: Boolean = false,
    val activeLoadTask: String? = null,
    val loadingMessage: String? = null,
    val loadingProgress: Int? = null,
    val pageTransitionLoadingKey: String? = null,
    val authFlowStack: List<String> = emptyList()
)

/**
 * One remembered search query; isSeed defaults to false, so an entry is marked as seeded only when
 * a caller sets it explicitly.
 */
data class RecentSearchEntry(
    val query: String,
    val fingerprint: String,
    val count: Int,
    val updatedAt: String,
    val isSeed: Boolean = false
)

/**
 * Labels where the state's productsTotal figure came from; the state starts at UNKNOWN until some
 * code picks another value.
 */
enum class ProductsTotalSource {
    UNKNOWN,
    EXACT,
    PAGINATION_FLOOR,
    LOADED,
    MIXED
}

/**
 * Every field has a default, so an empty IdentityProviderHints() can stand in before any provider
 * information is loaded.
 */
data class IdentityProviderHints(
    val providers: List<IdentityProviderAvailability> = emptyList(),
    val mode: String = "",
    val providerMode: String = "",
    val demoStatus: String = "",
    val warnings: List<String> = emptyList()
)

/**
 * enabled and configured are nullable and default to null, which keeps "not reported" apart from
 * an explicit false.
 */
data class IdentityProviderAvailability(
    val provider: String = "",
    val enabled: Boolean? = null,
    val configured: Boolean? = null,
    val mode: String = "",
    val details: String = "",
    val missingRequirements: List<String> = emptyList()
)

/**
 * The first five fields have no default and must always be supplied, while the lists and labels
 * default to empty so a sparse response still builds.
 */
data class IdentityWorkflowResponse(
    val workflowKey: String,
    val status: String,
    val provider: String,
    val actionLabel: String,
    val hint: String,
    val stateLabel: String = "",
    val technicalLabel: String = "",
    val requiredInputs: List<String> = emptyList(),
    val availableInputs: List<String> = emptyList(),
    val missingInputs: List<String> = emptyList(),
    val components: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val checks: List<String> = emptyList(),
    val reviewerNotes: List<String> = emptyList(),
    val deliverables: List<String> = emptyList(),
    val freeboardSurveyStatus: String = ""
)

/**
 * Describes one attached identity file by kind and name; bytes is an Int, so sizes are limited to
 * Int.MAX_VALUE.
 */
data class IdentityMediaItem(
    val kind: String,
    val fileName: String,
    val bytes: Int
)

data class IdentityReviewQueueItem(
    val requestId: String,
    val userId: String,
    val userName: String,
    val userEmail: String
)

/**
 * productId is the only field without a default, so a session can be created from a product alone
 * with every other value zeroed or empty; lastSoldPrice stays null until a value is given.
 */
data class GroupBuySession(
    val id: String = "",
    val productId: String,
    val shopName: String = "",
    val productTitle: String = "",
    val basePrice: Double = 0.0,
    val creatorRole: String = "",
    val samplePhoto: String = "",
    val participantsCount: Int = 0,
    val minParticipants: Int = 5,
    val currentPrice: Double = 0.0,
    val lastSoldPrice: Double? = null,
    val isFull: Boolean = false,
    val createdAt: String = "",
    val expiresAt: String = "",
    val secondsLeft: Int = 0,
    val currentUserJoined: Boolean = false
)

/**
 * Default API base address used when no other value is passed to the constructor.
 */
data class GallaVikApiConfig(
    val baseUrl: String = "http://10.0.2.2:5000/api"
)

/**
 * Owns the app state for the screens that observe it; each public action validates its input,
 * updates the flow and launches its network call in viewModelScope, which is cancelled with the
 * view model.
 */
class GallaVikAppViewModel : ViewModel() {
    companion object

    private val apiClient = GallaVikApiClient()
    // Starts from the all-default state, signed out and with empty lists. Every write in this
    // class goes through update with copy, so a concurrent update is retried on the latest
    // snapshot and no field set by another coroutine is lost.
    private val _uiState = MutableStateFlow(GallaVikUiState())
    private val productQuickFavoriteInFlight = mutableSetOf<String>()

    // Signs in with email and password. The method returns early without any state change when
    // ensureLegalConsentForAuth returns false. It shows a hint in profileSubtitle when the input
    // is too weak. Otherwise it calls the API and hands the session to saveSession tagged "login".
    fun loginWithPassword(email: String, password: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanPassword = password.trim()
        // The check only requires an "@" and at least 8 characters. For example, "a@b" with
        // "1234567" (7 characters) fails, while "a@b" with "12345678" passes.
        if (!cleanEmail.contains("@") || cleanPassword.length < 8) {
            _uiState.update { it.copy(profileSubtitle = "Введите email и пароль от 8 символов") }
            return
        }
        // The analytics event is sent only after the input passes the checks, so rejected attempts
        // are never tracked as an auth start.
        track("auth_start", source = "login")
        viewModelScope.launch {
            // Sets the loading flag and message before the request, so the screen shows progress
            // while the call runs.
            _uiState.update { it.copy(profileSubtitle = "Входим в профиль", isAuthLoading = true) }
            runCatching { apiClient.login(cleanEmail, cleanPassword) }
                .onSuccess { session -> saveSession(session, "login") }
                .onFailure { e ->
                    _uiState.update {
                        // On failure the loading flag is cleared and the exception's message is
                        // shown. The Russian fallback text is used when that message is null.
                        it.copy(
                            profileSubtitle = e.localizedMessage ?: "Не удалось войти",
                            isAuthLoading = false
                        )
                    }
                }
        }
    }

    // Starts sign-up. On success the server's email is saved as pendingAuthEmail, which
    // verifyRegistration later reads. No session is created at this step.
    fun register(email: String, login: String, phone: String, password: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanLogin = login.trim()
        val cleanPhone = phone.trim()
        val cleanPassword = password.trim()
        // All four fields must pass, or the request is never sent. For example, login "A" (1
        // character) or phone "12345" (5 characters) is rejected even when the email and password
        // are valid.
        if (!cleanEmail.contains("@") || cleanLogin.length < 2 || cleanPhone.length < 7 || cleanPassword.length < 8) {
            _uiState.update {
                it.copy(profileSubtitle = "Заполните имя, телефон, email и пароль от 8 символов")
            }
            return
        }
        track("auth_start", source = "register")
        viewModelScope.launch {
            _uiState.update {
                // Uses isRegistering rather than isAuthLoading, so this step has its own progress
                // flag, separate from login and verification.
                it.copy(profileSubtitle = "Создаём профиль и отправляем код", isRegistering = true)
            }
            runCatching { apiClient.register(cleanEmail, cleanLogin, cleanPhone, cleanPassword) }
                .onSuccess { response ->
                    _uiState.update {
                        // The message depends on response.emailSent, but pendingAuthEmail is set
                        // either way, so the user can still enter a code when the email was not
                        // sent.
                        it.copy(
                            profileSubtitle = if (response.emailSent) {
                                "Код отправлен на " + response.email
                            } else {
                                "Код создан, письмо пока не отправлено"
                            },
                            isRegistering = false,
                            pendingAuthEmail = response.email
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            profileSubtitle = e.localizedMessage ?: "Не удалось зарегистрировать",
                            isRegistering = false
                        )
                    }
                }
        }
    }

    fun verifyRegistration(code: String) {
        if (!ensureLegalConsentForAuth()) return
        // Код подтверждается для email, на который он был отправлен при регистрации.
        val email = _uiState.value.pendingAuthEmail.trim().lowercase(Locale.ROOT)
        // Only surrounding whitespace is removed from the code; its content is passed through as
        // entered.
        val cleanCode = code.trim()
        // An empty pendingAuthEmail means registration has not succeeded in this state, so the
        // call stops here. Codes shorter than 4 characters, such as "123", are also rejected.
        if (email.isBlank() || cleanCode.length < 4) {
            _uiState.update { it.copy(profileSubtitle = "Введите код из письма") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(profileSubtitle = "Подтверждаем регистрацию", isAuthLoading = true) }
            // A successful check yields a session that goes to saveSession tagged "register", not
            // "login", so the shared session handler can tell the two entry points apart.
            runCatching { apiClient.verifyRegistration(email, cleanCode) }
                .onSuccess { session -> saveSession(session, "register") }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            profileSubtitle = e.localizedMessage ?: "Не удалось подтвердить",
                            isAuthLoading = false
                        )
                    }
                }
        }
    }
}
