/*
 * Click handler that starts a camera app to take a photo into a new JPEG file owned by this app.
 * onClick first treats a view with no tag as the limit case and shows a message. Then
 * checkCameraPermissions checks the hardware and the permissions, and launchCamera runs only when
 * both pass and some app answers the capture intent. launchCamera stores the file path and the
 * view's tag, as position, on the host activity's Intent, gives the camera app a content URI for
 * the file, and starts it for a result. It starts through the fragment when one was given, so that
 * the fragment receives the result.
 */
package br.com.ixvetor.utils.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.net.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NovaFotoCameraClickListener implements View.OnClickListener {

    private Activity activity;
    private Fragment fragment;
    private int cameraFacing;

    public NovaFotoCameraClickListener(Activity activity) {
        this(activity, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The fragment must already be attached, since its activity is read here; keeping the fragment
     * sends startActivityForResult through it.
     */
    public NovaFotoCameraClickListener(Fragment fragment) {
        this(fragment.getActivity(), Camera.CameraInfo.CAMERA_FACING_BACK);
        this.fragment = fragment;
    }

    public NovaFotoCameraClickListener(Activity activity, int cameraFacing) {
        this.activity = activity;
        this.cameraFacing = cameraFacing;
    }

    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    private void launchCamera(View view, Intent intent) {
        try {
            File imagemFile = Funcoes.criarArquivo(MediaType.JPEG);
            // Path and position are kept on the activity's own Intent because the camera result
            // arrives later in a separate callback that has only the request code to tell it
            // apart.
            activity.getIntent().putExtra("caminhoImagem", imagemFile.getAbsolutePath());
            activity.getIntent().putExtra("posicao", (Integer) view.getTag());
            // The camera app gets a content URI instead of a file path; the authority must match
            // the FileProvider declared for the app.
            Uri photoURI = FileProvider.getUriForFile(activity, Moblean.FILE_AUTHORITY, imagemFile);
            List<ResolveInfo> resInfoList = Moblean.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Every app able to handle the capture intent gets read and write access to the URI,
            // because whichever camera app runs writes the photo there.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                Moblean.getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);
            if (fragment != null) {
                fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_CAMERA);
            } else {
                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CAMERA);
            }
        } catch (Exception e) {
            // Any failure on the way, such as creating the file or mapping it to a URI, is shown
            // to the user and the camera is not started.
            Funcoes.mostrarMensagem(activity, "Não foi possível iniciar captura. " + e.getMessage());
        }
    }

    private boolean checkCameraPermissions() {
        // A false return from any branch means nothing is launched on this click; after a
        // permission request the user must tap again.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(activity, R.string.camera_nao_disponivel, Toast.LENGTH_LONG).show();
            return false;
        }
        // Requesting Camera permission
        List<String> deniedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.CAMERA);
        }
        // Write storage permission is requested only below Android 13 (API 33); from Android 13
        // on, only the camera permission is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (!deniedPermissions.isEmpty()) {
            String[] permissionNames = new String[deniedPermissions.size()];
            deniedPermissions.toArray(permissionNames);
            ActivityCompat.requestPermissions(activity, permissionNames, Funcoes.PERMISSOES_FOTO);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.mensagem_limite_imagens, 10), Toast.LENGTH_LONG).show();
        } else {
            if (checkCameraPermissions()) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    launchCamera(view, intent);
                }
            }
        }
    }
}
