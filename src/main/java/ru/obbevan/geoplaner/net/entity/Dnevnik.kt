/*
 * Defines a fixed set of regional entries, each pairing a numeric id with a Russian display name
 * and a URL.
 */
package ru.obbevan.geoplaner.net.entity

/**
 * Each id equals the constant's ordinal, 0 through 17 in declaration order, but the two are
 * separate: reordering constants changes ordinals, not ids. The properties are var, so assigning
 * one changes the single shared enum instance for every user of that constant.
 */
enum class Dnevnik(var id: Int, var displayName: String, var url: String) {
    Moskva(0, "Москва", "https://dnevnik.mos.ru/diary/diary/lessons"),
    SanktPeterburg(1, "Санкт-Петербург", "https://dnevnik2.petersburgedu.ru/schedule"),
    VladimirskayaOblast(2, "Владимирская область", "https://школа.образование33.рф"),
    VolgogradskayaOblast(3, "Вологодская область", "https://school.vip.edu35.ru"),
    Kabardino(4, "Кабардино-Балкарская республика", "http://school.07.edu.o7.com"),
    LipeckayaOblast(5, "Липецкая область","https://schools48.ru/"),
    MurmanskayaOblast(6, "Мурманская область", "https://s51.edu.o7.com"),
    NeneckiiAO(7, "Ненецкий автономный округ", "https://edu.adm-nao.ru"),
    NSK(8, "Новосибирская область", "https://shkola.nso.ru"),
    Altai(9, "Республика Алтай", "https://sosh.mon-ra.ru"),
    Kareliya(10, "Республика Карелия", "https://school.karelia.ru"),
    Tatarstan(11, "Республика Татарстан", " https://edu.tatar.ru/logon"),
    Tiva(12, "Республика Тыва (г. Абакан)", " https://school.rtyva.ru"),
    Hakasiya(13, "Республика Хакасия", "https://school.r-19.ru"),
    Rostovskaya(14, "Ростовская область", "https://sh-open.ris61edu.ru"),
    Ryazanskaya(15, "Рязанская область", "https://e-school.ryazangov.ru"),
    Tumenskaya(16, "Тюменская область", "https://school.72to.ru"),
    Udmurtskaya(17, "Удмуртская Республика", "https://es.ciur.ru")
}
