/*
 * Builds a checklist of settings steps that keep NezPrint running in the background, tailored to
 * the phone's manufacturer. pasos detects the brand, then assembles the common steps, the
 * brand-specific ones and a final charger hint, each with a list of fallback intents. hecho
 * decides whether a step is done: notifications and battery optimization are queried live from the
 * system, and every other step reads a boolean flag from the private "nezprint" preferences.
 * pendientes counts the unfinished steps, and abrir launches the first intent in a step's list
 * that actually starts. No state is kept in the object, so every call recomputes from Build and
 * the Context.
 */
package com.lornevia.nezprint

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Stateless singleton. Each call rebuilds its answer from Build constants and the Context it is
 * given, so results follow system setting changes without any refresh.
 */
object Revision {

    // =================================================================
    //  Detección del fabricante
    //  Cada marca trae su propio control de procesos en segundo plano,
    //  así que los pasos dependen de quién fabricó el teléfono.
    // =================================================================
    fun marca(): String {
        // Manufacturer and brand are joined and lowercased, so a match in either one counts; for
        // example "Xiaomi" + "POCO" becomes "xiaomi poco" and maps to "xiaomi". Matching is by
        // substring, and the first branch that matches wins, so a string containing both "honor"
        // and "huawei" yields "honor".
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return when {
            "xiaomi" in m || "redmi" in m || "poco" in m -> "xiaomi"
            "honor" in m -> "honor"
            "huawei" in m -> "huawei"
            "samsung" in m -> "samsung"
            "oppo" in m || "realme" in m || "oneplus" in m -> "oppo"
            "vivo" in m || "iqoo" in m -> "vivo"
            "motorola" in m || "lenovo" in m -> "motorola"
            else -> "otra"
        }
    }

    /**
     * Display label for the key from marca. For "otra" it returns Build.MANUFACTURER exactly as
     * reported, not lowercased.
     */
    fun nombreMarca(): String = when (marca()) {
        "xiaomi" -> "Xiaomi / Redmi / POCO"
        "honor" -> "Honor"
        "huawei" -> "Huawei"
        "samsung" -> "Samsung"
        "oppo" -> "Oppo / Realme / OnePlus"
        "vivo" -> "Vivo"
        "motorola" -> "Motorola"
        else -> Build.MANUFACTURER
    }

    // =================================================================
    //  Intents a pantallas propias de cada marca en Ajustes.
    //  Si una falla, se prueba la siguiente.
    // =================================================================
    private fun comp(pkg: String, cls: String) =
        Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The app's own details screen in Settings, addressed by a "package:" URI. Most step lists use
     * it as the last fallback. Like every intent here, it carries FLAG_ACTIVITY_NEW_TASK so it can
     * be started from a non-Activity Context.
     */
    private fun detalles(ctx: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // =================================================================
    //  Verificación real (los dos permisos que MANDAN)
    // =================================================================
    fun notificacionesOk(ctx: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that there is nothing
        // to check, and only the app-level switch below decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val p = android.Manifest.permission.POST_NOTIFICATIONS
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false
        }
        // Both conditions must hold: a granted permission with notifications turned off for the
        // app still returns false.
        return (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }

    /**
     * True only when this package is exempt from the system's battery optimizations, which is what
     * the "bateria" step asks the user to grant.
     */
    fun bateriaOk(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

    /** Qué trae cada paso y cómo se abre. Intents en orden de preferencia. */
    data class Paso(
        val clave: String,
        val titulo: String,
        val explicacion: String,
        val boton: String,
        val abrir: List<Intent>,
        /** true = Android SÍ deja comprobarlo (notificaciones/batería);
            el resto se marca a mano. */
        val verificable: Boolean = false,
    )

    /**
     * Steps come in a fixed order: notifications, battery, brand-specific steps, then the charger
     * hint. Fresh Intents are built on every call. Resulting sizes: Xiaomi 6, Oppo 5, Huawei/Honor
     * 5, Samsung 5, Vivo 4, any other brand 4.
     */
    fun pasos(ctx: Context): List<Paso> {
        val lista = mutableListOf<Paso>()

        // ---- 1) El aviso fijo que mantiene el app con la pantalla apagada ----
        lista += Paso(
            clave = "notif",
            titulo = "Permitir el aviso fijo de NezPrint",
            explicacion = "Ese aviso es lo que mantiene a NezPrint trabajando con la " +
                "pantalla apagada. No lo oculte.",
            boton = "Permitir avisos",
            abrir = listOf(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                else detalles(ctx),
                detalles(ctx),
            ),
            verificable = true,
        )

        // ---- 2) La restricción de batería general de Android ----
        lista += Paso(
            clave = "bateria",
            titulo = "Batería: sin restricciones",
            explicacion = "Que Android no duerma a NezPrint para ahorrar batería. " +
                "Elija «Permitir» / «Sin restricciones».",
            boton = "Quitar restricción",
            abrir = listOf(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                detalles(ctx),
            ),
            verificable = true,
        )

        // ---- 3) Lo propio de cada marca ----
        when (marca()) {
            "xiaomi" -> {
                // The MIUI autostart screen comes first. If that component is missing, abrir
                // catches the failure and falls through to the app details screen.
                lista += Paso(
                    clave = "xiaomi_auto",
                    titulo = "Xiaomi: Inicio automático",
                    explicacion = "En la lista, ACTIVE NezPrint. Sin esto, Xiaomi lo cierra al " +
                        "bloquear y no arranca al encender.",
                    boton = "Abrir Inicio automático",
                    abrir = listOf(
                        comp("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                        detalles(ctx),
                    ),
                )
                // The extras pass this package and a label to the battery screen. The details
                // screen is the fallback if that screen cannot be started.
                lista += Paso(
                    clave = "xiaomi_ahorro",
                    titulo = "Xiaomi: Ahorro de batería «Sin restricciones»",
                    explicacion = "En NezPrint › Ahorro de batería, elija «Sin restricciones».",
                    boton = "Abrir ahorro de batería",
                    abrir = listOf(
                        comp("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                            .putExtra("package_name", ctx.packageName)
                            .putExtra("package_label", "NezPrint"),
                        detalles(ctx),
                    ),
                )
                // A step with an empty button and no intents cannot be opened, and abrir returns
                // false for it, so the user marks it by hand. The key "recientes" is shared by
                // Xiaomi, Oppo and Huawei/Honor, so a single stored flag covers whichever brand
                // the phone is.
                lista += Paso(
                    clave = "recientes",
                    titulo = "Xiaomi: candado en Recientes",
                    explicacion = "Abra Recientes (el cuadrado o deslizar desde abajo), mantenga presionada la " +
                        "tarjeta de NezPrint y toque el CANDADO.",
                    boton = "",
                    abrir = emptyList(),
                )
            }
            "oppo" -> {
                // The two startup-list components are tried in order, and the app details screen
                // is the fallback.
                lista += Paso(
                    clave = "oppo_auto",
                    titulo = nombreMarca() + ": Inicio automático y segundo plano",
                    explicacion = "En NezPrint › Uso de batería: active «Permitir actividad " +
                        "en segundo plano» e «Inicio automático».",
                    boton = "Abrir NezPrint en Ajustes",
                    abrir = listOf(
                        comp("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                        comp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                        detalles(ctx),
                    ),
                )
                lista += Paso(
                    clave = "recientes",
                    titulo = nombreMarca() + ": candado en Recientes",
                    explicacion = "En Recientes, toque los 3 puntos de la tarjeta de NezPrint › Bloquear.",
                    boton = "",
                    abrir = emptyList(),
                )
            }
            "vivo" -> {
                // Two background-startup managers are tried before the app details screen. The
                // explanation names two separate settings, but a single step and flag cover both.
                lista += Paso(
                    clave = "vivo_fondo",
                    titulo = "Vivo: alto consumo en segundo plano",
                    explicacion = "Ajustes › Batería › Alto consumo en segundo plano › active " +
                        "NezPrint. Y en i Manager › Inicio automático › NezPrint.",
                    boton = "Abrir ajustes",
                    abrir = listOf(
                        comp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                        comp("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                        detalles(ctx),
                    ),
                )
            }
            "huawei", "honor" -> {
                // Honor and Huawei ship different system-manager packages. For Honor the first
                // component becomes
                // "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity", and the
                // fixed Huawei components after it are still tried.
                val pkg = if (marca() == "honor") "com.hihonor.systemmanager"
                          else "com.huawei.systemmanager"
                // Several screen names are tried because the startup manager's location varies.
                // App details is the final fallback.
                lista += Paso(
                    clave = "hw_inicio",
                    titulo = nombreMarca() + ": Inicio de aplicaciones",
                    explicacion = "Busque NezPrint, DESACTIVE «Administrar automáticamente» y deje " +
                        "ACTIVADAS las 3: inicio automático, inicio secundario y ejecutar en segundo plano.",
                    boton = "Abrir Inicio de aplicaciones",
                    abrir = listOf(
                        // Pantallas alternativas, por si la primera no existe en este teléfono.
                        comp(pkg, pkg + ".startupmgr.ui.StartupNormalAppListActivity"),
                        comp("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        comp("com.huawei.systemmanager",
                            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                        comp("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                        detalles(ctx),
                    ),
                )
                lista += Paso(
                    clave = "recientes",
                    titulo = nombreMarca() + ": candado en Recientes",
                    explicacion = "Abra Recientes, deslice hacia abajo la tarjeta de NezPrint (o manténgala " +
                        "presionada) y toque el CANDADO.",
                    boton = "",
                    abrir = emptyList(),
                )
            }
            "samsung" -> {
                // The battery screen is tried under two package names. The last fallback is the
                // system-wide battery optimization list rather than the app details screen.
                lista += Paso(
                    clave = "samsung_nunca",
                    titulo = "Samsung: «Aplicaciones que nunca entran en suspensión»",
                    explicacion = "Ajustes › Batería › Límites de uso en segundo plano › " +
                        "Aplicaciones que nunca entran en suspensión › + › NezPrint. Y apague " +
                        "«Poner en suspensión las apps sin usar».",
                    boton = "Abrir Batería",
                    abrir = listOf(
                        comp("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                        comp("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    ),
                )
                // Only the app details screen is offered here. If it fails to start, abrir returns
                // false.
                lista += Paso(
                    clave = "samsung_app",
                    titulo = "Samsung: batería de NezPrint «Sin restricciones»",
                    explicacion = "En la información de NezPrint › Batería › elija «Sin restricciones».",
                    boton = "Abrir NezPrint en Ajustes",
                    abrir = listOf(detalles(ctx)),
                )
            }
            else -> {
                // A single generic step covers any unrecognized brand, including Motorola, which
                // marca detects but which has no branch of its own here.
                lista += Paso(
                    clave = "otra_app",
                    titulo = nombreMarca() + ": revisar NezPrint en Ajustes",
                    explicacion = "En la información de NezPrint › Batería: «Sin restricciones» / " +
                        "«Permitir en segundo plano». Si hay «Inicio automático», actívelo.",
                    boton = "Abrir NezPrint en Ajustes",
                    abrir = listOf(detalles(ctx)),
                )
            }
        }

        // ---- 4) Vale en TODAS las marcas ----
        lista += Paso(
            clave = "cargador",
            titulo = "Dejarlo conectado al cargador",
            explicacion = "Con el modo «Ahorro de batería» activado, algunos teléfonos duermen " +
                "todo. Cargando, no.",
            boton = "",
            abrir = emptyList(),
        )

        // Returns a new mutable list each call, so callers never share an instance.
        return lista
    }

    /**
     * Completion is chosen by clave, not by the verificable field. "notif" and "bateria" ask the
     * system live; every other key reads "paso_" + clave, for example "paso_recientes", from
     * private preferences. The default is false, so a step never marked counts as pending.
     */
    fun hecho(ctx: Context, paso: Paso): Boolean = when (paso.clave) {
        "notif" -> notificacionesOk(ctx)
        "bateria" -> bateriaOk(ctx)
        else -> ctx.getSharedPreferences("nezprint", Context.MODE_PRIVATE)
            .getBoolean("paso_" + paso.clave, false)
    }

    /**
     * Rebuilds the whole list and evaluates each step. Example: on a Samsung with notifications
     * allowed, battery still optimized and no flags stored, 1 of 5 steps is done, giving 4.
     */
    fun pendientes(ctx: Context): Int = pasos(ctx).count { !hecho(ctx, it) }

    /** Prueba los intents en orden y abre el primero que sí existe en este teléfono. */
    fun abrir(ctx: Context, intents: List<Intent>): Boolean {
        // Intents are tried in list order, so the most specific screen goes first and generic
        // screens last.
        for (intent in intents) {
            // startActivity throws when the target component does not exist on this phone. Any
            // exception is swallowed so the next candidate is tried, and the first one that starts
            // ends the loop with true.
            try { ctx.startActivity(intent); return true } catch (e: Exception) {}
        }
        // Reached when the list is empty, as for the manual-only steps, or when every candidate
        // failed to start.
        return false
    }
}
