/*
 * Pantalla de inicio: muestra la lista de Revision para la marca del teléfono. Cada paso trae su
 * casilla, su explicación y, si tiene, el botón que abre su pantalla en Ajustes. La pantalla se
 * rehace en onResume, así que al volver de Ajustes se ve el estado real.
 */
package com.lornevia.nezprint

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class RevisionActivity : Activity() {

    override fun onResume() {
        super.onResume()
        mostrar()
    }

    private fun mostrar() {
        val lista = LinearLayout(this)
        lista.orientation = LinearLayout.VERTICAL
        lista.addView(TextView(this).apply {
            text = Revision.nombreMarca() + " — pasos pendientes: " + Revision.pendientes(this@RevisionActivity)
        })
        for (paso in Revision.pasos(this)) {
            lista.addView(CheckBox(this).apply {
                text = paso.titulo
                isChecked = Revision.hecho(this@RevisionActivity, paso)
                // Los verificables los decide el sistema; el resto se marca a mano.
                isEnabled = !paso.verificable
                setOnCheckedChangeListener { _, marcado ->
                    getSharedPreferences("nezprint", MODE_PRIVATE).edit()
                        .putBoolean("paso_" + paso.clave, marcado).apply()
                    mostrar()
                }
            })
            lista.addView(TextView(this).apply { text = paso.explicacion })
            if (paso.boton.isNotEmpty()) lista.addView(Button(this).apply {
                text = paso.boton
                setOnClickListener {
                    if (!Revision.abrir(this@RevisionActivity, paso.abrir))
                        Toast.makeText(this@RevisionActivity, "No se pudo abrir esa pantalla", Toast.LENGTH_SHORT).show()
                }
            })
        }
        setContentView(ScrollView(this).apply { addView(lista) })
    }
}
