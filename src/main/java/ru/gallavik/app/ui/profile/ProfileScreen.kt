/*
 * Builds the profile tab as a lazy column of three cards: a header for the signed-in user or
 * guest, the sign-in card, and a menu that opens profile sub-screens. Everything shown comes from
 * GallaVikUiState and every action leaves through callbacks. The only local state is the sign-in
 * card's typed text and its chosen method and email mode, held in remember. The sign-in card moves
 * through stages set by state flags: legal consent first, then a choice of Telegram, SMS or email
 * (with login, register and reset modes). Code fields appear once the state reports a pending
 * session or email. For a signed-in user, the card shows only the name prompt, or nothing.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted
import ru.gallavik.app.ui.theme.rmSoftLavender

/**
 * Passes its callbacks straight through to the cards and holds no logic of its own. A new auth or
 * menu action has to be added as a parameter here and then threaded into AuthCard or ProfileMenu.
 */
@Composable
fun ProfileScreen(
    state: GallaVikUiState,
    onLogout: () -> Unit,
    onStartTelegram: (name: String, email: String, city: String) -> Unit,
    onCheckTelegram: () -> Unit,
    onStartSms: (phone: String, name: String) -> Unit,
    onResendSms: () -> Unit,
    onVerifySms: (code: String) -> Unit,
    onSaveProfileName: (name: String) -> Unit,
    onSkipProfileName: () -> Unit,
    onLoginWithPassword: (email: String, password: String) -> Unit,
    onRegister: (email: String, login: String, phone: String, password: String) -> Unit,
    onVerifyRegistration: (code: String) -> Unit,
    onRequestReset: (email: String) -> Unit,
    onResetPassword: (code: String, newPassword: String) -> Unit,
    onAcceptLegalConsent: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenMyPhone: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenOrdersHistory: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        item { ProfileHeader(state, onLogout) }
        // AuthCard's callbacks are passed by position, so this order must match its parameter list
        // exactly. Several share a type, such as onCheckTelegram and onResendSms, which are both
        // () -> Unit, so a swapped pair would still compile.
        item {
            AuthCard(
                state,
                onStartTelegram,
                onCheckTelegram,
                onStartSms,
                onResendSms,
                onVerifySms,
                onSaveProfileName,
                onSkipProfileName,
                onLoginWithPassword,
                onRegister,
                onVerifyRegistration,
                onRequestReset,
                onResetPassword,
                onAcceptLegalConsent
            )
        }
        // All six menu callbacks are () -> Unit and passed by position, so their order must follow
        // ProfileMenu's parameters or a row would open the wrong screen.
        item {
            ProfileMenu(
                state,
                onOpenFavorites,
                onOpenAddresses,
                onOpenMyPhone,
                onOpenSupport,
                onOpenSettings,
                onOpenOrdersHistory
            )
        }
    }
}

/**
 * Shows the user's display name and a contact line, or guest text when state.user is null. The
 * logout button exists only for a signed-in user.
 */
@Composable
fun ProfileHeader(state: GallaVikUiState, onLogout: () -> Unit) {
    val user = state.user
    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                Icons.Rounded.Person,
                contentDescription = null,
                tint = rmAccent(),
                modifier = Modifier.size(52.dp).clip(CircleShape).background(rmSoftLavender()).padding(12.dp),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name falls back from login to email to phone, then to a generic buyer label.
                // For example, a user with a blank login and email but a set phone is shown by the
                // phone.
                Text(
                    text = if (user == null) "Гость" else user.login.ifBlank { user.email }.ifBlank { user.phone }.ifBlank { "Покупатель" },
                    color = rmInk(),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
                // Non-blank phone and email are joined with " · ". A signed-in user with both
                // blank gets an empty line, because the not-signed-in text is used only when user
                // is null.
                Text(
                    text = user?.let { listOf(it.phone, it.email).filter(String::isNotBlank).joinToString(" · ") }
                        ?: "Вход не выполнен",
                    color = rmMuted(),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (user != null) {
                TextButton(onClick = onLogout) {
                    Text("Выйти", color = rmAccent(), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Chooses by state.user between the post-sign-in name prompt and the sign-in form. busy disables
 * the submit, check and resend buttons, but the Open Telegram button and the method chips stay
 * active.
 */
@Composable
fun AuthCard(
    state: GallaVikUiState,
    onStartTelegram: (name: String, email: String, city: String) -> Unit,
    onCheckTelegram: () -> Unit,
    onStartSms: (phone: String, name: String) -> Unit,
    onResendSms: () -> Unit,
    onVerifySms: (code: String) -> Unit,
    onSaveProfileName: (name: String) -> Unit,
    onSkipProfileName: () -> Unit,
    onLoginWithPassword: (email: String, password: String) -> Unit,
    onRegister: (email: String, login: String, phone: String, password: String) -> Unit,
    onVerifyRegistration: (code: String) -> Unit,
    onRequestReset: (email: String) -> Unit,
    onResetPassword: (code: String, newPassword: String) -> Unit,
    onAcceptLegalConsent: () -> Unit,
) {
    // busy is true while either a code is being sent or a code is being verified, so one flag
    // blocks both kinds of request.
    val busy = state.isSendingCode || state.isVerifyingCode
    if (state.user != null) {
        // A signed-in user sees the name prompt only while needsProfileName is set; otherwise the
        // card draws nothing at all.
        if (state.needsProfileName) {
            // remember is keyed on profileNameDraft, so a new draft from the state replaces the
            // field's text and discards anything typed so far.
            var firstName by remember(state.profileNameDraft) { mutableStateOf(state.profileNameDraft) }
            CardSurface(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Как вас зовут?", subtitle = state.authStatusText)
                    AuthField(firstName, { firstName = it }, "Имя")
                    PrimaryButton("Сохранить имя", enabled = !busy) { onSaveProfileName(firstName) }
                    TextButton(onClick = onSkipProfileName, modifier = Modifier.fillMaxWidth()) { Text("Пропустить") }
                }
            }
        }
        // Returning here keeps the sign-in form's remembered fields out of composition for
        // signed-in users. After logout, the form therefore starts again with empty fields and the
        // Telegram method.
        return
    }

    val uriHandler = LocalUriHandler.current
    // Telegram is preselected. These values live only while the form stays composed.
    var method by remember { mutableStateOf(AuthMethod.Telegram) }
    var emailMode by remember { mutableStateOf(EmailMode.Login) }
    // The fields are shared across methods and modes, so text typed in one carries over. For
    // example, a phone entered for SMS prefills the registration phone, and one code field serves
    // both SMS and email codes.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("Вход в аккаунт", subtitle = state.authStatusText)
            // Every sign-in way waits for the required documents to be accepted.
            if (!state.hasAcceptedRequiredLegalConsent) {
                LegalConsentCard(state, onAcceptLegalConsent)
            } else {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips list every AuthMethod entry. Picking one changes only the local method
                    // and keeps all typed text.
                    AuthMethod.entries.forEach { item ->
                        FilterChip(
                            selected = method == item,
                            onClick = { method = item },
                            label = {
                                Column {
                                    Text(item.title, fontWeight = FontWeight.Bold)
                                    Text(item.subtitle, fontSize = 11.sp)
                                }
                            },
                        )
                    }
                }
                // This when over the enum must stay exhaustive, so a new AuthMethod entry will not
                // compile until it gets a branch here.
                when (method) {
                    AuthMethod.Telegram -> {
                        AuthField(name, { name = it }, "Имя (необязательно)")
                        AuthField(email, { email = it }, "Email (необязательно)")
                        AuthField(city, { city = it }, "Город (необязательно)")
                        // Telegram sign-in sends the three optional fields exactly as typed, blank
                        // values included.
                        PrimaryButton("Войти через Telegram", enabled = !busy) { onStartTelegram(name, email, city) }
                        // The open and check buttons appear only when the state holds a
                        // telegramBotUrl. The URL is opened through LocalUriHandler.
                        state.telegramBotUrl?.let { url ->
                            OutlinedButton(onClick = { uriHandler.openUri(url) }, modifier = Modifier.fillMaxWidth()) {
                                Text("Открыть Telegram")
                            }
                            OutlinedButton(onClick = onCheckTelegram, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                                // The check button's label comes from calling Content() on a
                                // ProfileAuthCardLabel built from the current state.
                                with(ProfileAuthCardLabel(state)) { Content() }
                            }
                        }
                    }
                    AuthMethod.Sms -> {
                        AuthField(phone, { phone = it }, "Телефон")
                        AuthField(name, { name = it }, "Имя (необязательно)")
                        // The SMS request sends the phone and the optional name. The code entry
                        // appears only after the state holds a phoneAuthSessionId.
                        PrimaryButton("Получить SMS-код", enabled = !busy) { onStartSms(phone, name) }
                        if (state.phoneAuthSessionId != null) {
                            AuthField(code, { code = it }, "Код из SMS")
                            PrimaryButton("Подтвердить код", enabled = !busy) { onVerifySms(code) }
                            // Resend is gated by the same busy flag as verify, so it cannot be
                            // pressed while a send or check is under way.
                            TextButton(onClick = onResendSms, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                                Text("Отправить код ещё раз")
                            }
                        }
                    }
                    AuthMethod.Email -> {
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Switching email modes keeps the same email, password and code values
                            // across login, register and reset.
                            EmailMode.entries.forEach { item ->
                                FilterChip(selected = emailMode == item, onClick = { emailMode = item }, label = { Text(item.title) })
                            }
                        }
                        AuthField(email, { email = it }, "Электронная почта")
                        when (emailMode) {
                            EmailMode.Login -> {
                                AuthField(password, { password = it }, "Пароль", isPassword = true)
                                PrimaryButton("Войти", enabled = !busy) { onLoginWithPassword(email, password) }
                            }
                            EmailMode.Register -> {
                                AuthField(login, { login = it }, "Логин")
                                AuthField(phone, { phone = it }, "Телефон")
                                AuthField(password, { password = it }, "Пароль", isPassword = true)
                                PrimaryButton("Зарегистрироваться", enabled = !busy) { onRegister(email, login, phone, password) }
                                // The confirmation step shows only while pendingAuthEmail is
                                // non-blank. onVerifyRegistration receives just the code, not the
                                // email typed above.
                                if (state.pendingAuthEmail.isNotBlank()) {
                                    AuthField(code, { code = it }, "Код из письма")
                                    PrimaryButton("Подтвердить email", enabled = !busy) { onVerifyRegistration(code) }
                                }
                            }
                            EmailMode.Reset -> {
                                // Reset reuses the password field for the new password, so a
                                // password typed in Login mode is already filled in here.
                                PrimaryButton("Получить код", enabled = !busy) { onRequestReset(email) }
                                // This step keys off the same pendingAuthEmail as Register mode,
                                // so a pending address left over from registration also reveals
                                // these fields.
                                if (state.pendingAuthEmail.isNotBlank()) {
                                    AuthField(code, { code = it }, "Код из письма")
                                    AuthField(password, { password = it }, "Новый пароль", isPassword = true)
                                    PrimaryButton("Сменить пароль", enabled = !busy) { onResetPassword(code, password) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each row's subtitle is a live summary from the state. For example, three favorites show
 * "Сохранено: 3" and two orders show "Заказов: 2".
 */
@Composable
fun ProfileMenu(
    state: GallaVikUiState,
    onOpenFavorites: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenMyPhone: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenOrdersHistory: () -> Unit,
) {
    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 6.dp)) {
            MenuRow(Icons.Rounded.Favorite, "Избранное", "Сохранено: ${state.favorites.size}", onOpenFavorites)
            // Shows the default address line, or the placeholder when there is no default address.
            MenuRow(Icons.Rounded.LocationOn, "Адреса доставки", state.defaultDeliveryAddress?.addressLine ?: "Не добавлены", onOpenAddresses)
            // A blank phone model also gets the placeholder.
            MenuRow(Icons.Rounded.PhoneIphone, "Мой телефон", state.selectedPhoneModel.ifBlank { "Не выбран" }, onOpenMyPhone)
            MenuRow(Icons.Rounded.SupportAgent, "Поддержка", "Ответим на вопросы", onOpenSupport)
            MenuRow(Icons.Rounded.Settings, "Настройки", "Тема, данные, документы", onOpenSettings)
            MenuRow(Icons.Rounded.History, "История заказов", "Заказов: ${state.orders.size}", onOpenOrdersHistory)
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area and ripple cover the padded space too.
    // maxLines below keeps long subtitles, such as an address, to one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, contentDescription = null, tint = rmAccent())
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = rmInk(), fontSize = 17.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = rmMuted(), fontSize = 12.sp, maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = rmMuted())
    }
}

/**
 * Single-line field. isPassword only masks what is shown, and onValueChange still receives the
 * plain text.
 */
@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
