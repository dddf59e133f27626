/*
 * Filters, ranks and tags catalogue products for display, and builds a readable device label from
 * build info. visibleProducts first narrows by category, then either just sorts, switches to
 * numeric identity matching across all products, or runs a substring search over the sorted
 * result. lightweightCategoryIds derives category ids from keyword markers, and
 * categoryTitleForIds maps such ids back to a title through CATEGORY_DEFINITIONS, whose order
 * decides which title wins. No state is kept; every method works only on its arguments.
 */
package ru.gallavik.app.ui.root

import android.os.Build
import androidx.lifecycle.ViewModel
import java.util.Locale
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SortOption

class GallaVikAppViewModel : ViewModel() {

    internal fun visibleProducts(
        products: List<Product>,
        selectedCategory: String,
        query: String,
        sortOption: SortOption,
        categoryIdsByProductId: Map<String, Set<String>>
    ): List<Product> {
        // The searched text gets the same lowercasing and ё-to-е folding, so both sides compare in
        // one form.
        val normalizedQuery = query.trim().lowercase(Locale.ROOT).replace('ё', 'е')
        // Any category other than "all" drops products that have no entry in
        // categoryIdsByProductId.
        val byCategory = products.asSequence().filter { product ->
            selectedCategory == "all" || categoryIdsByProductId[product.id]?.contains(selectedCategory) == true
        }.toList()

        if (normalizedQuery.isEmpty()) return sortedProducts(byCategory, sortOption)

        // Numeric queries of at least 3 digits are matched by SKU, tag or compatibility code across all products.
        val strictQuery = strictNumericIdentityQuery(normalizedQuery)
        // Sorting by score first puts SKU hits (10000) before tag hits (9000) and compatibility
        // hits (8000), and the chosen sort option only breaks ties.
        if (strictQuery != null) {
            return products.mapNotNull { product ->
                identityMatchScore(product, strictQuery)?.let { score ->
                    product to score
                }
            }
                .sortedWith(compareByDescending<Pair<Product, Int>> { it.second }.then(compareByProduct(sortOption)))
                .map { it.first }
        }

        // The filter keeps the sorted order. Matching is a plain substring over name, SKU,
        // category and tags joined by spaces, so "case" matches a name like "iPhone Case".
        return sortedProducts(byCategory, sortOption).filter { product ->
            listOf(product.name, product.sku.orEmpty(), product.category)
                .plus(product.tags)
                .joinToString(" ")
                .lowercase(Locale.ROOT)
                .replace('ё', 'е')
                .contains(normalizedQuery)
        }
    }

    private fun strictNumericIdentityQuery(query: String): String? {
        // Non-alphanumerics are stripped before the check, so "123-45" becomes "12345" and
        // qualifies, while "12" is too short and "ab12" is not all digits.
        val value = normalizeIdentity(query)
        return value.takeIf { it.length >= 3 && it.all(Char::isDigit) }
    }

    private fun identityMatchScore(product: Product, identityQuery: String): Int? {
        // The method returns at the first tier that matches, so a product gets only its best
        // score, or null when nothing matches.
        if (normalizeIdentity(product.sku.orEmpty()) == identityQuery) return 10_000
        product.tags.firstNotNullOfOrNull { tag ->
            9_000.takeIf { normalizeIdentity(tag) == identityQuery }
        }?.let { return it }
        return product.compatibility.firstNotNullOfOrNull { value ->
            8_000.takeIf { normalizeIdentity(value) == identityQuery }
        }
    }

    /**
     * Both query and product fields pass through this, so "SM-A525" and "sm a525" both become
     * "sma525".
     */
    private fun normalizeIdentity(value: String): String = value
        .lowercase(Locale.ROOT)
        .filter { character -> character.isLetterOrDigit() }

    private fun compareByProduct(sortOption: SortOption): Comparator<Pair<Product, Int>> = Comparator { first, second ->
        val left = first.first
        val right = second.first
        when (sortOption) {
            // Passing right before left reverses the order: higher stock first, then higher
            // rating, and the negated price puts cheaper items first on a full tie.
            SortOption.Popular -> compareValuesBy(right, left, Product::stock, Product::rating, { -it.price })
            SortOption.PriceAsc -> left.price.compareTo(right.price)
            SortOption.PriceDesc -> right.price.compareTo(left.price)
            SortOption.Rating -> right.rating.compareTo(left.rating)
            // A missing oldPrice counts as zero discount, and the larger discount sorts first.
            SortOption.Discount -> ((right.oldPrice ?: right.price) - right.price).compareTo((left.oldPrice ?: left.price) - left.price)
        }
    }

    internal fun sortedProducts(products: List<Product>, sortOption: SortOption): List<Product> = when (sortOption) {
        // sortedWith is stable, so products with equal keys keep their input order.
        SortOption.Popular -> products.sortedWith(compareByDescending<Product> { it.stock }.thenByDescending { it.rating })
        SortOption.PriceAsc -> products.sortedBy { it.price }
        SortOption.PriceDesc -> products.sortedByDescending { it.price }
        SortOption.Rating -> products.sortedByDescending { it.rating }
        SortOption.Discount -> products.sortedByDescending { it.oldPrice?.minus(it.price) ?: 0 }
    }

    /**
     * Each marker check is independent, so a product can get several ids, e.g. "Чехол-книжка для
     * смартфона" gets phones and phone-cases.
     */
    internal fun lightweightCategoryIds(product: Product): Set<String> {
        val haystack = (
            listOf(product.name, product.sku.orEmpty(), product.category)
                .plus(product.tags)
                .plus(product.compatibility)
                .joinToString(" ")
                .lowercase(Locale.ROOT)
                .replace('ё', 'е')
        )
        val ids = linkedSetOf<String>()

        fun contains(markers: List<String>): Boolean = markers.any { marker -> haystack.contains(marker) }

        // With no oldPrice the price test compares against 0, so only the sale markers can mark
        // such a product special.
        if ((product.oldPrice ?: 0) > product.price || contains(listOf("скид", "акци", "sale"))) ids += "special"
        if (contains(listOf("смартфон", "телефон сотовый", "мобильный телефон"))) ids += "phones"
        if (contains(listOf("чехол", "чех", "накладка", "бампер", "книжка", "case", "cover", "силикон"))) ids += "phone-cases"
        if (contains(listOf("стекло", "пленка", "гидрогель", "glass", "film"))) ids += "protective-glass"
        if (contains(listOf("заряд", "адаптер питания", "блок питания", "magsafe", "power bank", "powerbank", "пауэрбанк", "аккумулятор"))) ids += "chargers"
        if (contains(listOf("кабель", "провод", "шнур", "typec", "type c", "type-c", "usbc", "usb c", "usb-c", "lightning", "micro usb", "cable"))) ids += "cables"
        if (contains(listOf("авто", "автомобиль", "машин", "прикуриватель", "держатель в авто", "fm трансмиттер", "car"))) ids += "auto"
        if (contains(listOf("наушник", "гарнитура", "колонка", "speaker", "airpods", "bluetooth", "блютуз", "audio", "микрофон"))) ids += "audio"
        if (contains(listOf("watch", "часы", "браслет", "ремешок", "apple watch", "mi band"))) ids += "smart-watch"
        // accessories is added when no marker matched, or when a general accessory marker is also
        // present, e.g. "держатель в авто" yields auto plus accessories.
        if (ids.isNotEmpty() && !contains(listOf("аксессуар", "переходник", "держатель", "подставка", "штатив", "попсокет"))) return ids
        ids += "accessories"
        return ids
    }

    /**
     * drop(1) skips "all", whose title is null; the first listed id found wins, so {phone-cases,
     * special} gives "Спецпредложения", and an empty set gives "Аксессуар".
     */
    internal fun categoryTitleForIds(ids: Set<String>): String = CATEGORY_DEFINITIONS
        .drop(1)
        .firstOrNull { it.first in ids }
        ?.second
        ?: "Аксессуар"

    /**
     * Returns an empty string when both fields are blank; a model that already starts with the
     * manufacturer name is kept as is, otherwise the two are joined, e.g. "Google Pixel 7".
     */
    private fun detectDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        if (manufacturer.isBlank() && model.isBlank()) return ""
        val normalizedManufacturer = when (manufacturer.lowercase(Locale.ROOT)) {
            "samsung" -> "Samsung"
            "xiaomi", "redmi", "poco" -> "Xiaomi"
            "huawei" -> "Huawei"
            "honor" -> "Honor"
            "google" -> "Google"
            "oneplus" -> "OnePlus"
            "oppo" -> "OPPO"
            "vivo" -> "Vivo"
            "realme" -> "Realme"
            else -> manufacturer.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
        // Only a blank manufacturer leaves normalizedManufacturer blank, so a model without a
        // manufacturer is prefixed with "Android".
        val effectiveManufacturer = normalizedManufacturer.ifBlank { "Android" }
        if (model.isBlank()) return effectiveManufacturer
        return if (model.lowercase(Locale.ROOT).startsWith(effectiveManufacturer.lowercase(Locale.ROOT))) model else "$effectiveManufacturer $model"
    }

    companion object {
        /**
         * Pairs of category id to title; the order sets the priority used by categoryTitleForIds.
         */
        internal val CATEGORY_DEFINITIONS = listOf(
            "all" to null,
            "special" to "Спецпредложения",
            "phones" to "Смартфоны",
            "accessories" to "Аксессуары",
            "phone-cases" to "Чехлы для телефонов",
            "protective-glass" to "Защитное стекло",
            "chargers" to "Зарядки и батареи",
            "cables" to "Кабели",
            "auto" to "Авто",
            "audio" to "Гарнитуры и колонки",
            "smart-watch" to "Смарт-часы и ремешки"
        )
    }
}
