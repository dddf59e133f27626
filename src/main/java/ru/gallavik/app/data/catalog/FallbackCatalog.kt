/*
 * Holds a fixed, in-memory catalog of four products, built once and returned unchanged by a single
 * getter. Each product carries its price, stock, rating, review count, badge, compatibility list
 * and search tags. Where an item has a previous price, oldPrice is set above the current price
 * (for example 1590 over 1290); otherwise oldPrice is null.
 */
package ru.gallavik.app.data.catalog

import ru.gallavik.app.domain.model.Product

/**
 * Initialized once when the file's class loads; ids are unique and skus run through one RM-DEMO
 * sequence, while tags pair Latin and Cyrillic spellings of the same term, such as iphone and
 * айфон.
 */
private val fallbackProducts = listOf(
    Product(
        id = "rm-case-iphone-15-soft-touch",
        sku = "RM-DEMO-001",
        name = "Soft-touch чехол iPhone 15",
        category = "phone-cases",
        price = 1290,
        oldPrice = 1590,
        stock = 18,
        rating = 4.9,
        reviews = 128,
        badge = "Хит",
        description = "Матовый чехол с усиленными углами и MagSafe.",
        compatibility = listOf("iPhone 15", "MagSafe"),
        tags = listOf("чехол", "iphone", "айфон"),
    ),
    Product(
        id = "rm-glass-samsung-a55-full",
        sku = "RM-DEMO-002",
        name = "Стекло Samsung A55",
        category = "protective-glass",
        price = 790,
        oldPrice = null,
        stock = 36,
        rating = 4.8,
        reviews = 76,
        badge = "2.5D",
        description = "Полноэкранная защита с олеофобным покрытием.",
        compatibility = listOf("Samsung A55", "Samsung A35"),
        tags = listOf("стекло", "samsung", "самсунг"),
    ),
    Product(
        id = "rm-charger-gan-65w",
        sku = "RM-DEMO-003",
        name = "GaN зарядка 65W Type-C",
        category = "chargers",
        price = 2490,
        oldPrice = 2990,
        stock = 12,
        rating = 4.9,
        reviews = 44,
        badge = "Быстро",
        description = "Один адаптер для телефона, планшета и ноутбука.",
        compatibility = listOf("USB-C", "Power Delivery"),
        tags = listOf("зарядка", "type-c", "тайпси"),
    ),
    Product(
        id = "rm-auto-holder-magnetic",
        sku = "RM-DEMO-004",
        name = "Магнитный держатель в авто",
        category = "auto",
        price = 990,
        oldPrice = null,
        stock = 24,
        rating = 4.7,
        reviews = 33,
        badge = "Авто",
        description = "Фиксация на воздуховоде и поворот на 360 градусов.",
        compatibility = listOf("универсальный"),
        tags = listOf("авто", "держатель", "магнит"),
    ),
)

/**
 * Every call returns the same shared read-only list instance, not a copy, so callers always see
 * these four products in this order.
 */
fun getFallbackProducts(): List<Product> = fallbackProducts
