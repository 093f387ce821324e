/*
 * Runs the signature flow for a service order, signed either by the employee or by the responsible
 * person. handleSignature stores the signer context in fields that every later method reads,
 * checks the location through EnderecoService, and then shows a dialog offering electronic
 * signature, biometrics (fingerprint or face) or email. Buttons are marked usable through their
 * activated state rather than setEnabled, so each click handler tests isActivated. The chosen
 * signature activity is started for result from either the activity or the fragment, following
 * calledFromActivity. The email path saves an Assinatura directly and hands the result back
 * through callOnActivityResult.
 */
package br.com.ixvetor.nr18.service_order;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.BiometriaFacialActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;

import java.util.Base64;

public class ServiceOrderSignatureService {

    /**
     * These keys select the intent branch in createIntentAndStartActivity.
     */
    private static final String ELETRONIC_SIGNATURE_TYPE = "eletronic";
    private static final String DIGITAL_BIOMETRICS_SIGNATURE_TYPE = "digitalBiometrics";
    private static final String FACIAL_BIOMETRICS_SIGNATURE_TYPE = "facialBiometrics";
    private static final String EMAIL_SIGNATURE_TYPE = "email";

    private final Activity activity;
    private final ServiceOrderListingFragment fragment;
    /**
     * When the flow is not started from the activity, this picks the responsible or the employee
     * of serviceOrderEmployee as signer.
     */
    private boolean isSignatureForResponsible;
    /**
     * True means the context is the responsible field; false means it is serviceOrderEmployee.
     */
    private boolean calledFromActivity;
    private Trabalhador responsible;
    private ServiceOrderEmployee serviceOrderEmployee;

    public ServiceOrderSignatureService(ServiceOrderListingFragment fragment, Activity activity) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Needs the chosen Trabalhador to be non-null, since its id is read without a check.
     */
    private String getSignerId() {
        if (!calledFromActivity) {
            Trabalhador user = isSignatureForResponsible ? serviceOrderEmployee.getResponsible() : serviceOrderEmployee.getEmployee();
            return Funcoes.getStringUUID(user.getId());
        } else {
            return Funcoes.getStringUUID(responsible.getId());
        }
    }

    /**
     * Unlike getSignerId, this returns null when the relevant object is missing. From the activity
     * the source is the responsible's own id, the same as the signer id.
     */
    private String getSourceId() {
        String sourceId = null;
        if (!calledFromActivity) {
            if (serviceOrderEmployee != null)
                sourceId = Funcoes.getStringUUID(serviceOrderEmployee.getId());
        } else if (responsible != null) {
            sourceId = Funcoes.getStringUUID(responsible.getId());
        }
        return sourceId;
    }

    /**
     * Returns true when the chosen signer has no facial biometrics; setActionButton uses it to
     * decide whether the biometrics button stays usable.
     */
    private boolean hasNotFacialBiometrics() {
        boolean noBiometry = true;
        if (calledFromActivity) {
            noBiometry = !responsible.temBiometriaFacial();
        } else {
            Trabalhador user = isSignatureForResponsible ? serviceOrderEmployee.getResponsible() : serviceOrderEmployee.getEmployee();
            if (user.temBiometriaFacial()) noBiometry = false;
        }
        return noBiometry;
    }

    private void openBiometricsActivity() {
        createIntentAndStartActivity(DIGITAL_BIOMETRICS_SIGNATURE_TYPE, getSourceId(), getSignerId());
    }

    private void openEletronicSignatureActivity() {
        createIntentAndStartActivity(ELETRONIC_SIGNATURE_TYPE, getSourceId(), getSignerId());
    }

    private void openFacialBiometricsActivity() {
        createIntentAndStartActivity(FACIAL_BIOMETRICS_SIGNATURE_TYPE, getSourceId(), getSignerId());
    }

    private void showBiometricsPopupMenu(DialogInterface alert, View view) {

        final PopupMenu popup = new PopupMenu(activity, view);
        popup.inflate(R.menu.menu_biometria);
        // The fingerprint option is enabled only while a reader is connected.
        popup.getMenu().findItem(R.id.item_digital).setEnabled(BiometriaActivity.leitorConectado(activity));

        boolean hasFacialBiometrics = false;
        // The responsible field is checked first whenever it is set, whatever calledFromActivity
        // says; serviceOrderEmployee is used only when it is null.
        if (responsible != null) {
            hasFacialBiometrics = responsible.temBiometriaFacial();
        } else if (serviceOrderEmployee != null) {
            Trabalhador user = isSignatureForResponsible ? serviceOrderEmployee.getResponsible() : serviceOrderEmployee.getEmployee();
            if (user.temBiometriaFacial()) hasFacialBiometrics = true;
        }
        popup.getMenu().findItem(R.id.item_facial).setEnabled(hasFacialBiometrics);

        popup.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.item_digital:
                    // A deactivated button or disabled item shows the reader error and returns
                    // false, leaving the signature dialog open.
                    if (!view.isActivated() || !item.isEnabled()) {
                        Funcoes.mostrarMensagem(activity,BiometriaActivity.getError());
                        return false;
                    }
                    openBiometricsActivity();
                    alert.dismiss();
                    break;

                case R.id.item_facial:
                    if (!view.isActivated() || !item.isEnabled()) {
                        Funcoes.mostrarMensagem(activity,activity.getString(R.string.sem_face_cadastrada));
                        return false;
                    }
                    // Without camera permission a request is made and nothing else happens; the
                    // user has to pick the option again once permission is granted.
                    if (!hasCameraPermission(activity)) return false;
                    openFacialBiometricsActivity();
                    alert.dismiss();
                    break;
            }

            return true;
        });

        popup.show();
    }

    /**
     * Sends a result back to whoever started the flow. From the activity it is forwarded only when
     * the activity is a ServiceOrderIssueActivity; in any other activity case a message is shown
     * instead.
     */
    protected void callOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (calledFromActivity && activity instanceof ServiceOrderIssueActivity) {
            ((ServiceOrderIssueActivity) activity).onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (!calledFromActivity) {
            fragment.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Funcoes.mostrarMensagem(activity,"Não foi possível tratar a chamada");
    }

    public void createIntentAndStartActivity(String signatureType, String signaturesSourceId, String singersId) {
        // Returns without doing anything when there is no host or no type; a type that matches no
        // case also does nothing.
        if ((fragment == null && activity == null) || Strings.isNullOrEmpty(signatureType))
            return;

        Intent intent = null;

        switch (signatureType) {

            case DIGITAL_BIOMETRICS_SIGNATURE_TYPE:
                intent = new Intent(activity, BiometriaActivity.class);
                intent.putExtra("signer_id", singersId);
                intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
                // The folder of the signature type records whether the responsible or the employee
                // is signing.
                intent.putExtra("signature_type", (isSignatureForResponsible ? AssinaturaTipo.SERVICE_ORDER_RESPONSIBLE_SIGNATURE : AssinaturaTipo.SERVICE_ORDER_EMPLOYEE_SIGNATURE).getFolder());
                intent.putExtra("signature_source", signaturesSourceId);
                // Each type has its own request code, so the result handler can tell which screen
                // returned.
                startActivityForResultByOrigin(intent, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA);
                break;

            case ELETRONIC_SIGNATURE_TYPE:
                intent = new Intent(activity, AssinaturaActivity.class);
                intent.putExtra("signer_id", singersId);
                intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
                intent.putExtra("signature_type", (isSignatureForResponsible ? AssinaturaTipo.SERVICE_ORDER_RESPONSIBLE_SIGNATURE : AssinaturaTipo.SERVICE_ORDER_EMPLOYEE_SIGNATURE).getFolder());
                intent.putExtra("signature_source", signaturesSourceId);
                startActivityForResultByOrigin(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
                break;

            case FACIAL_BIOMETRICS_SIGNATURE_TYPE:
                intent = new Intent(activity, BiometriaFacialActivity.class);
                intent.putExtra("signer_id", singersId);
                intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
                intent.putExtra("signature_source", signaturesSourceId);
                intent.putExtra("signature_type", (isSignatureForResponsible ? AssinaturaTipo.SERVICE_ORDER_RESPONSIBLE_SIGNATURE : AssinaturaTipo.SERVICE_ORDER_EMPLOYEE_SIGNATURE).getFolder());
                // Only the facial branch sets an action, "assinar", on the intent.
                intent.setAction("assinar");
                startActivityForResultByOrigin(intent, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA_FACIAL);
                break;

        }
    }

    /**
     * Builds the email signature record for the signer chosen by isSignatureForResponsible.
     * Requires serviceOrderEmployee to be set, so it fails if called from the activity flow.
     */
    public void handleServiceOrderSignatureEmail() {
        Assinatura signature = new Assinatura();
        signature.setId(UuidGenerator.getInstance().generate());
        if (isSignatureForResponsible) {
            signature.setIdAssinante(serviceOrderEmployee.getResponsible().getId());
        } else {
            signature.setIdAssinante(serviceOrderEmployee.getEmployee().getId());
        }
        signature.setIdEmpregador(Moblean.getClientePrincipal().getId());

        String encodedSOId;
        // java.util.Base64 exists only from API 26. Older devices use the Android encoder with
        // URL-safe, no-wrap and no-padding flags. Both paths encode the bytes of the id's string
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            encodedSOId = Base64.getUrlEncoder().encodeToString(serviceOrderEmployee.getId().toString().getBytes());
        } else {
            encodedSOId = android.util.Base64.encodeToString(serviceOrderEmployee.getId().toString().getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        }

        // The type parameter in the link separates responsible and employee signatures, and the
        // key is the encoded serviceOrderEmployee id.
        signature.setLinkAssinatura(String.format("%s/assinaturaPorEmail.xhtml?tipo=%s&amp;chave=%s", Moblean.getOnsafetyUrlByEnv(), isSignatureForResponsible ? "ordem_servico_responsavel" : "ordem_servico_trabalhador", encodedSOId));

        signature.setAssinadoEm(System.currentTimeMillis());
        // The signing time and the version get separate calls to currentTimeMillis, so they can
        // differ by a few milliseconds.
        signature.setVersao(System.currentTimeMillis());
        signature.setExportado(false);
        signature.setSendEmailNotification(true);
        // The record is saved before the result is delivered, so the receiver can load it by its
        // id.
        new AssinaturaService().alterar(signature);

        Intent intent = new Intent(activity, AssinaturaService.class);
        intent.putExtra("id_assinatura", Funcoes.getStringUUID(signature.getId()));
        // Delivers RESULT_OK at once with the email request code, as if a signature activity had
        // returned, carrying the new id under "id_assinatura".
        callOnActivityResult(Preferencias.REQUEST_CODE_ASSINATURA_EMAIL, Activity.RESULT_OK, intent);
    }

    /**
     * The state is stored before the location check, so it is kept even when verifyLocation
     * returns true and the dialog is skipped.
     */
    public void handleSignature(Trabalhador responsible, ServiceOrderEmployee serviceOrderEmployee, boolean isSignatureForResponsible, boolean calledFromActivity) {

        this.responsible = responsible;
        this.serviceOrderEmployee = serviceOrderEmployee;
        this.isSignatureForResponsible = isSignatureForResponsible;
        this.calledFromActivity = calledFromActivity;

        if (new EnderecoService().verifyLocation(activity,"assinatura"))
            return;

        handleSignatureDialog();
    }


    public void handleSignatureDialog() {

        // The count is fetched only for a responsible signing from the fragment. A count of 0
        // leaves the extra sentence blank, while 3 formats so_signature_confirm_alert_total with
        // "3".
        long totalSOWithSameResponsibleAndCreatedAt = 0;
        if (isSignatureForResponsible && !calledFromActivity) {
            totalSOWithSameResponsibleAndCreatedAt = new ServiceOrderEmployeeService()
                    .getTotalSOWithSameResponsibleAndCreatedAt(serviceOrderEmployee.getResponsible().getId(), serviceOrderEmployee.getCreatedAt(), serviceOrderEmployee.getId());
        }

        final Dialog dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(activity.getResources().getString(R.string.so_employee_signature, isSignatureForResponsible ? "Responsável" : "Trabalhador"))
                .setMessage(
                        activity.getResources()
                                .getString(R.string.so_signature_confirm_alert,
                                        isSignatureForResponsible ? activity.getResources().getString(R.string.responsible) : "",
                                        totalSOWithSameResponsibleAndCreatedAt == 0 ? "" : activity.getResources().getString(R.string.so_signature_confirm_alert_total, String.valueOf(totalSOWithSameResponsibleAndCreatedAt))))
                .setPositiveButton(R.string.assinatura, null)
                .setNegativeButton(R.string.biometria, null)
                .setNeutralButton(R.string.email,null)
                .create();

        dialog.setOnShowListener(d -> {
            AlertDialog alert = (AlertDialog) d;
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                openEletronicSignatureActivity();
                alert.dismiss();
            });

            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                // A deactivated biometrics button ignores the click without any message.
                if (!v.isActivated())
                    return;
                showBiometricsPopupMenu(alert, v);
            });

            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (!v.isActivated()){
                    // A deactivated email button explains why: email is not allowed when issuing
                    // from the activity, or mandatory data is missing.
                    Funcoes.mostrarMensagem(activity,calledFromActivity ? activity.getString(R.string.email_not_allowed_when_issuing_os) : activity.getString(R.string.erro_pre_requisitos_solicitar_assinatura_por_email));
                    return;
                }

                handleServiceOrderSignatureEmail();
                alert.dismiss();
            });

            // Runs after the listeners are attached, once the buttons exist on the shown dialog.
            setActionButton(d);
        });

        dialog.show();
    }

    /**
     * Returns false after asking for the permission with Funcoes.PERMISSOES_CAMERA; the answer
     * arrives later through the activity's permission callback.
     */
    public boolean hasCameraPermission(final Activity context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, Funcoes.PERMISSOES_CAMERA);
            return false;
        }
        return true;
    }

    /**
     * Email is activated only when the flow is not started from the activity and the chosen signer
     * has both a CPF and an email. Biometrics is deactivated only when no reader is connected and
     * the signer also has no facial biometrics.
     */
    public void setActionButton(DialogInterface dialog) {

        AlertDialog alert = (AlertDialog) dialog;
        boolean notHasResponsibleMandatoryData = false;
        boolean notHasEmployeeMandatoryData = false;

        Button actionEmail = alert.getButton(AlertDialog.BUTTON_NEUTRAL);

        if (calledFromActivity) {
            if (isSignatureForResponsible && (responsible == null || Strings.isNullOrEmpty(responsible.getCpf()) || Strings.isNullOrEmpty(responsible.getEmail())))
                notHasResponsibleMandatoryData = true;
        } else {
            if (isSignatureForResponsible && (serviceOrderEmployee.getResponsible() == null || Strings.isNullOrEmpty(serviceOrderEmployee.getResponsible().getCpf()) || Strings.isNullOrEmpty(serviceOrderEmployee.getResponsible().getEmail())))
                notHasResponsibleMandatoryData = true;
            // For an employee signer, the employee object itself is not null-checked before its
            // CPF is read.
            if (!isSignatureForResponsible && (Strings.isNullOrEmpty(serviceOrderEmployee.getEmployee().getCpf()) || Strings.isNullOrEmpty(serviceOrderEmployee.getEmployee().getEmail())))
                notHasEmployeeMandatoryData = true;
        }

        if (calledFromActivity || notHasResponsibleMandatoryData || notHasEmployeeMandatoryData) {
            actionEmail.setActivated(false);
            actionEmail.setTextColor(ContextCompat.getColor(activity, R.color.disabled_color));
        } else {
            actionEmail.setActivated(true);
        }

        Button button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (!BiometriaActivity.leitorConectado(activity) && hasNotFacialBiometrics()) {
            button.setActivated(false);
            button.setTextColor(ContextCompat.getColor(activity, R.color.disabled_color));
        } else {
            button.setActivated(true);
        }
    }

    /**
     * Starting from the same host that began the flow makes its onActivityResult receive the
     * result.
     */
    protected void startActivityForResultByOrigin(Intent intent, int code) {
        if (calledFromActivity) {
            activity.startActivityForResult(intent, code);
        } else {
            fragment.startActivityForResult(intent, code);
        }
    }
}
