/*
 * Turns a picked-photo reference into a StonePhotos.Decoded result by its prefix: uri and camera
 * references are read and validated, and anything else is looked up as a stored stone photo.
 */
package app.evravik.ui.stone

import android.content.Context
import android.net.Uri

import app.evravik.data.local.StonePhotos

// Carrega a foto escolhida conforme o prefixo da referência.
internal fun loadPhotoResult(p: String, context: Context): StonePhotos.Decoded = when {
    // URI da galeria ou de arquivos: lê e valida direto da URI.
    p.startsWith("uri:") -> StonePhotos.prepareResult(context, Uri.parse(p.removePrefix("uri:")))
    // Câmera: valida o arquivo temporário e o apaga em seguida.
    p.startsWith("camera:") -> {
        val file = StonePhotos.cameraFile(context, p.removePrefix("camera:"))
        // The temporary camera file is deleted after prepareFile returns, whatever result it gave.
        StonePhotos.prepareFile(file).also { file.delete() }
    }
    // Foto já guardada da pedra: usa os bytes do original.
    else -> {
        val bs = StonePhotos.source(context, p.removePrefix("stone:"))
        // A missing source becomes an OPEN failure. For example, "stone:7" looks up "7".
        if (bs != null) StonePhotos.Decoded.Ok(bs) else StonePhotos.Decoded.Error(StonePhotos.Decoded.Failure.OPEN)
    }
}
