/*
 * Common base for the app's activities. onCreate inflates the layout id a subclass stores in
 * contentView, makes the toolbar the action bar with an up arrow, and routes both the up arrow
 * and, from API 33, the system back callback to onBackPressed. The options menu adds a help entry,
 * and permission results become toasts. The instance-state hooks copy intent extras into the saved
 * bundle and back, so subclasses can keep reading getIntent() after recreation.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ajuda.AjudaActivity;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputLayout;

public abstract class BaseActivity extends AppCompatActivity  {

    /**
     * Stays null when the layout has no view with id toolbar; onCreate then skips all action-bar
     * setup.
     */
    protected Toolbar toolbar;
    /**
     * Layout id given to setContentView. A subclass must assign it before super.onCreate runs, or
     * the default 0 is passed, which names no layout.
     */
    public int contentView;
    /**
     * Returned by getLayout; nothing here assigns it, so it stays null until a subclass sets it.
     */
    public View layout;

    /**
     * Edits the field in a dialog on a separate EditText copy, so the field only changes when a
     * button is pressed. The copy takes the field's filters, hint and text, with the cursor at the
     * end. OK writes the copy's text into editText, and Cancel restores the text captured at
     * opening. Both buttons hide the keyboard. Closing the dialog with back or an outside tap runs
     * neither button, so the field keeps its value.
     */
    public static void mostrarDialog(Context context, EditText editText) {

        String valorAntigo = editText.getText().toString();

        EditText input = new EditText(context);

        CharSequence hint = editText.getHint();
        input.setFilters(editText.getFilters());
        input.setHint(hint);
        input.setText(editText.getText());
        input.setSelection(input.getText().length());
        TextInputLayout inputLayout = new TextInputLayout(context);
        inputLayout.addView(input, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The grandparent is checked because the field is expected inside a TextInputLayout's
        // inner frame, and its floating hint is reused. editText must already have a parent, or
        // getParent() returns null and this throws.
        if (editText.getParent().getParent() instanceof TextInputLayout) {
            inputLayout.setHint(((TextInputLayout) editText.getParent().getParent()).getHint());
        }

        // Padding is in pixels, not dp, so the gap varies with screen density.
        inputLayout.setPadding(10, 20, 10, 0);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(inputLayout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        editText.setText(input.getText().toString());

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }

                        dialog.dismiss();
                    }

                }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        editText.setText(valorAntigo);

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }

                        dialog.dismiss();
                    }
                })
                .create();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Shows a number wheel from 0 to 99 that starts at the field's value and does not wrap at the
     * ends. The field text must parse as an int, or parseInt throws NumberFormatException before
     * any dialog appears. OK writes the chosen number back as text, and Cancel rewrites the
     * original value. The title is the field's hint.
     */
    @SuppressWarnings("ConstantConditions")
    protected void mostrarDialogNumberPicker(Context context, EditText editText) {

        int valorAntigo = Integer.parseInt(editText.getText().toString());

        final NumberPicker numberPicker = new NumberPicker(context);

        // The range is set before setValue so the starting value lies inside it; for example, text
        // "42" opens the wheel on 42.
        numberPicker.setMaxValue(99);
        numberPicker.setMinValue(0);
        numberPicker.setValue(valorAntigo);
        numberPicker.setWrapSelectorWheel(false);

        numberPicker.setPadding(10, 20, 10, 0);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(numberPicker).setTitle(editText.getHint())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(String.valueOf(numberPicker.getValue()));
                        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(numberPicker.getWindowToken(), 0);
                        }
                    }

                }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(String.valueOf(valorAntigo));
                        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(numberPicker.getWindowToken(), 0);
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Returns early when there is no toolbar, so such layouts get neither the up arrow nor the API
     * 33 back callback.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(contentView);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }

        setSupportActionBar(toolbar);

        // From API 33, back events reach this callback, which forwards them to onBackPressed, so
        // subclass overrides of onBackPressed still run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            onBackPressed();
                        }
                    }
            );
        }

        // The up arrow this enables arrives in onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Subclasses inflate their own menus and then call this, so the base items come after theirs.
     * The base menu is added only for a logged-in user who is not a test-script user. Returning
     * true shows the menu in every case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (Moblean.isUsuarioLogado() && !Moblean.getUsuarioLogado().isUsuarioTesteScript()) {
            getMenuInflater().inflate(R.menu.menu_base, menu);
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_ajuda:
                Intent intent = new Intent(this, AjudaActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * For each known request code, the first denied result shows that permission's own message and
     * returns. If nothing is denied, the shared accepted message is shown. An empty grantResults
     * array skips the loop and also shows the accepted message. Unknown codes show nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Funcoes.PERMISSOES_ARQUIVO:
                for (int resultado : grantResults) {
                    if (resultado == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_arquivo, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            case Funcoes.PERMISSOES_FOTO:
                for (int resultado : grantResults) {
                    if (resultado == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_camera, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            case Funcoes.PERMISSOES_AUDIO:
                for (int resultado : grantResults) {
                    if (resultado == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_audio, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            case Funcoes.PERMISSOES_FOTO_GALERIA:
                for (int resultado : grantResults) {
                    if (resultado == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_foto_galeria, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            case Funcoes.PERMISSOES_AUDIO_GALERIA:
                for (int resultado : grantResults) {
                    if (resultado == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_audio_galeria, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Merges every saved key, the framework's own entries included, into the intent extras.
        // Code that reads getIntent() after recreation then sees the values onSaveInstanceState
        // copied in.
        if(savedInstanceState != null) {
            getIntent().putExtras(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Extras are copied before super runs, so a key the framework later writes under the same
        // name replaces the copied one.
        if (getIntent().getExtras() != null) {
            outState.putAll(getIntent().getExtras());
        }
        super.onSaveInstanceState(outState);
    }
    public View getLayout() {
        return layout;
    }

    /**
     * Returns this activity as a plain Activity; onCreate uses it to reach the back dispatcher.
     */
    public Activity getActivity(){
        return this;
    }
}
