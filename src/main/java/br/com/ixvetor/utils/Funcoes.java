/*
 * Static helpers shared across the app: checksum validation of Brazilian tax numbers (CPF, CNPJ,
 * CAEPF), UUID and text conversions, form-field error display, file creation and reading, user
 * messages and system notifications. Every public notification method ends in exibirNotificacao,
 * which builds the notification, creates its channel if it is missing, and posts it. Messages go
 * through a Snackbar when the activity is a BaseActivity with a layout, and through a Toast
 * otherwise. Several helpers get resources and directories from the application context returned
 * by Moblean.getContext(). The only mutable state is the waiting Snackbar held in
 * mensagemEmEspera.
 */
package br.com.ixvetor.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.components.ArrayAdapterFiltro;

import com.getkeepsafe.taptargetview.TapTarget;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.net.MediaType;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.jsonwebtoken.lang.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Funcoes {

	public static final int TAMANHO_MAXIMO_ARQUIVO_MB = 5;
	/**
	 * 5 MB is 5 * 1024 * 1024 = 5,242,880 bytes, the cap carregarArquivo enforces.
	 */
	public static final int TAMANHO_MAXIMO_ARQUIVO_BYTES = TAMANHO_MAXIMO_ARQUIVO_MB * 1024 * 1024;

	/**
	 * Request codes for ActivityCompat.requestPermissions; the result callback tells requests
	 * apart by these values, so each must stay distinct.
	 */
	public static final int PERMISSOES_FOTO = 102;
	public static final int PERMISSOES_AUDIO = 103;
	public static final int PERMISSOES_FOTO_GALERIA = 104;
	public static final int PERMISSOES_AUDIO_GALERIA = 105;
	public static final int PERMISSOES_BACKUP_SISTEMA = 106;
	public static final int PERMISSOES_LOCALIZACAO = 107;
	public static final int PERMISSOES_MICROFONE = 108;
	public static final int PERMISSOES_ARQUIVO = 109;
	public static final int PERMISSOES_NOTIFICACAO = 110;
	public static final int PERMISSOES_CAMERA = 111;

	public static final SimpleDateFormat FORMATO_DATA_ARQUIVO = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);

	/**
	 * A null-safe equality that is true when both are null or either side's equals accepts the
	 * other, so a one-sided equals implementation still matches.
	 */
	public static boolean equals(Object A, Object B) {
		if (A == B)
			return true;
		if (A != null && A.equals(B))
			return true;
		if (B != null && B.equals(A))
			return true;
		return false;
	}

	public static UUID getValorUUID(String uuid) {

		// Null, empty and the literal "0" all mean "no id".
		if (uuid == null || uuid.isEmpty() || uuid.equals("0")) {
			return null;
		}

		//String já no formato UUID com hífens
		if(uuid.contains("-")){
			return UUID.fromString(uuid);
		}else{
			//Insere os hífens do formato UUID
			return UUID.fromString(uuid.replaceFirst(
					"([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)",
					"$1-$2-$3-$4-$5"));
		}

	}

	// Retorna da lista de tarefas do Worker aquela que estiver em execução
	// ou que esteja
	// finalizada e não é concluída, caso seja falha.
	@Nullable
	public static WorkInfo getWorkInfoAtual(List<WorkInfo> workInfo) {
		// An empty list returns null; otherwise the first entry is the starting candidate.
		WorkInfo workInfoAtual = null;

		for (WorkInfo info : workInfo) {// pega o worker atual depois verifica a fila para ver se tem algum status mais
			// importante
			if (workInfoAtual == null) {
				workInfoAtual = info;
			} else {

				// A FAILED or CANCELLED entry after the first wins at once; a failed first entry
				// is kept only until an unfinished one replaces it.
				if (WorkInfo.State.FAILED.equals(info.getState())
						|| WorkInfo.State.CANCELLED.equals(info.getState())) {
					return info;
				}

				// A still-running entry replaces a finished candidate, so active work is preferred
				// over completed work.
				if (workInfoAtual.getState().isFinished() && !info.getState().isFinished()) {
					workInfoAtual = info;
				}

			}
		}

		return workInfoAtual;
	}

	public static String getStringUUID(UUID uuid) {
		return uuid != null ? uuid.toString() : null;
	}

	public static String getStringUUIDMostSignificantBytes(UUID uuid) {
		// Returns the first 8 hex characters, i.e. the top 4 bytes, of the UUID.
		return uuid != null ? uuid.toString().replaceAll("-", "").substring(0, 8) : null;
	}

	public static Spanned fromHtml(String html) {
		if (html == null) {
			return null;
		} else {
			// From API 24 the flags overload is required; older devices only have the
			// single-argument form.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			} else {
				// noinspection deprecation
				return Html.fromHtml(html);
			}
		}
	}

	public static Spanned fromHtml(Context context, int resourceHtml) {
		return fromHtml(context.getString(resourceHtml));
	}

	public static boolean isCPFValido(String cpf) {

		if (cpf == null)
			return false;

		// Punctuation is dropped first, so "111.444.777-35" and "11144477735" are checked the same
		// way.
		cpf = cpf.replaceAll("\\D", "");

		if (cpf.length() != 11)
			return false;

		String digVerificadores = cpf.substring(cpf.length() - 2, cpf.length());
		String dig1 = "";
		String dig2 = "";
		int fator1 = 0;
		int fator2 = 0;
		int d = 0;

		if (cpf.isEmpty())
			return false;

		// calcula os digitos verificadores
		for (int n = 1; n < cpf.length() - 1; n++) {
			d = Integer.valueOf(cpf.substring((n - 1), n));
			fator1 += (11 - n) * d;
			fator2 += (12 - n) * d;
		}

		d = fator1 % 11;
		// A remainder of 0 or 1 gives a check digit of 0; any other remainder r gives 11 - r.
		dig1 = (d < 2) ? "0" : String.valueOf(11 - d);

		d = (fator2 + 2 * Integer.parseInt(dig1)) % 11;
		dig2 = (d < 2) ? "0" : String.valueOf(11 - d);

		String verif = dig1 + dig2;
		// Compara os digitos verificadores
		return digVerificadores.equals(verif);
	}

	/**
	 * All parameters feed one digest in order, so ("a","bc") and ("ab","c") give the same hash;
	 * the bytes use the platform default charset.
	 */
	public static String gerarHash(String... params) throws Exception {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			for (String param : params) {
				md5.update(param.getBytes());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new Exception(String.format("Criptografia MD5 não suportada %s ", e.getMessage()));
		}

		// The positive BigInteger is printed as 32 lowercase hex digits with leading zeros kept.
		return String.format("%032x", md5 != null ? new BigInteger(1, md5.digest()) : null);
	}

	/**
	 * Returns validar unchanged so callers can chain several checks; true clears and hides the
	 * error, false shows msg.
	 */
	public static boolean validarCampo(TextInputLayout textInputLayout, String msg, boolean validar) {
		if (validar) {
			textInputLayout.setErrorEnabled(false);
			textInputLayout.setError(null);
		} else textInputLayout.setError(msg);
		return validar;
	}

	public static boolean validarCampo(TextInputLayout textInputLayout, int mensagem, boolean validar) {
		String saida = "";
		if (!validar) {
			try {
				// The message is resolved only when it will be shown; a lookup failure leaves the
				// empty string.
				saida = Moblean.getContext().getString(mensagem);
			} catch (Exception e) {
				// Em caso de falha a mensagem fica vazia
			}
		}
		return validarCampo(textInputLayout, saida, validar);
	}

	public static boolean validarCampo(MaterialSpinner campo, int mensagem, boolean validar) {
		if (validar) {
			campo.setError(null);
		} else campo.setError(Moblean.getContext().getString(mensagem));
		return validar;
	}

	public static void copiarArquivo(InputStream in, File dst) throws IOException {
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		try {
			// Stops at end of stream or on a zero-length read.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// The nested finally closes the output even if closing the input throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	public static String getNomeArquivo(String caminho) {
		String separator = File.separator;
		// Backslashes become the platform separator before splitting, so on Android "a\b/c.jpg"
		// yields "c.jpg".
		String[] splitPath = caminho.replaceAll("\\\\", separator).split(separator);
		caminho = splitPath[splitPath.length - 1];
		return caminho;
	}

	public static boolean isCAEPFValido(String cAEPF) {

		if (cAEPF == null)
			return false;

		cAEPF = cAEPF.replaceAll("\\D", "");

		if (cAEPF.length() != 14)
			return false;
		// Each of the 14 characters becomes one digit.
		int[] digitos = Arrays.stream(cAEPF.split("")).mapToInt(Integer::parseInt).toArray();
		int digitoVerificador = 0;
		int valor = 0;
		int i, j = 0;
		// Weights run from 9 down to 2 starting at the twelfth digit and moving left, then wrap
		// back to 9.
		for (i = digitos.length - 3, j = 9; i >= 0; i--) {
			valor += digitos[i] * j;
			j = j > 2 ? j - 1 : 9;
		}
		// A remainder of 10 counts as 0.
		digitoVerificador += (valor % 11) == 10 ? 0 : (valor % 11);
		// The second pass starts from 9 times the first check digit, and its weights start at 8.
		valor = digitoVerificador * 9;
		for (i = digitos.length - 3, j = 8; i >= 0; i--) {
			valor += digitos[i] * j;
			j = j > 2 ? j - 1 : 9;
		}
		digitoVerificador *= 10;
		digitoVerificador += (valor % 11) == 10 ? 0 : (valor % 11);
		// Both digits are combined as a two-digit number plus 12, wrapping past 99; for example 9
		// and 5 give 95 + 12 = 107, which becomes 07 and must equal the last two digits.
		digitoVerificador += 12;
		digitoVerificador = digitoVerificador > 99 ? digitoVerificador - 100 : digitoVerificador;

		return digitoVerificador == (digitos[12] * 10) + digitos[13];
	}

	public static boolean isCNPJValido(String cnpj) {
		if (cnpj == null)
			return false;

		cnpj = cnpj.replaceAll("\\D", "");

		if (cnpj.length() != 14)
			return false;

		char dig13 = '0', dig14 = '0';
		int sm;
		int peso;
		try {
			sm = 0;
			peso = 2;
			// Weights go 2 to 9 from the twelfth digit leftwards and wrap back to 2, so index 11
			// gets 2, index 4 gets 9 and index 3 gets 2 again; subtracting 48 turns a digit
			// character into its value.
			for (int i = 11; i >= 0; i--) {
				int num = cnpj.charAt(i) - 48;
				sm = sm + (num * peso);
				peso = peso + 1;
				if (peso == 10) {
					peso = 2;
				}
			}

			int r = sm % 11;
			// Remainder 0 or 1 gives '0'; otherwise 11 - r is turned back into a digit character.
			if ((r == 0) || (r == 1)) {
				dig13 = '0';
			}
			else {
				dig13 = (char) ((11 - r) + 48);
			}

			sm = 0;
			peso = 2;
			// The second check digit repeats the sum over thirteen digits, including the first
			// check digit.
			for (int i = 12; i >= 0; i--) {
				int num = cnpj.charAt(i) - 48;
				sm = sm + (num * peso);
				peso = peso + 1;
				if (peso == 10) {
					peso = 2;
				}
			}

			r = sm % 11;
			if ((r == 0) || (r == 1)) {
				dig14 = '0';
			}
			else {
				dig14 = (char) ((11 - r) + 48);
			}

			if ((dig13 == cnpj.charAt(12)) && (dig14 == cnpj.charAt(13))) {
				return true;
			}
			else {
				return false;
			}

		} catch (InputMismatchException erro) {
			return false;
		}
	}

	/**
	 * A message shown while another is on screen waits for it to leave, and SnackbarManager holds the
	 * waiting one only weakly: it is kept here until shown, or a garbage collection meanwhile loses it.
	 */
	private static Snackbar mensagemEmEspera;

	/**
	 * The field is set before show so the message stays referenced while it waits for the queue.
	 */
	private static void mostrar(Snackbar snackbar) {
		mensagemEmEspera = snackbar;
		snackbar.addCallback(new Snackbar.Callback() {
			@Override
			public void onShown(Snackbar mostrada) {
				// Clears only if this is still the stored message, so a newer waiting one is not
				// dropped when an older one appears.
				if (mensagemEmEspera == mostrada) {
					mensagemEmEspera = null;
				}
			}
		}).show();
	}

	public static void mostrarMensagem(final Activity context, int mensagem) {
		if (context instanceof BaseActivity && ((BaseActivity) context).getLayout() != null) {
			mostrar(Snackbar.make(((BaseActivity) context).getLayout(), mensagem, Snackbar.LENGTH_LONG));
		} else {
			Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
		}
	}

	public static void mostrarMensagem(final Activity context, String mensagem) {
		// Text of 80 characters or more goes to a Toast built on the application context.
		if (context instanceof BaseActivity && ((BaseActivity) context).getLayout() != null && mensagem.length() < 80) {
			mostrar(Snackbar.make(((BaseActivity) context).getLayout(), mensagem, Snackbar.LENGTH_LONG));
		} else {
			Toast.makeText(Moblean.getContext(), mensagem, Toast.LENGTH_LONG).show();
		}
	}

	public static void mostrarNotificacao(Activity activity, String channelId, String titulo, String msg,
																				boolean removeSom, int notificationId) {
		// Without an intent, the download icon is used and tapping opens the main screen.
		exibirNotificacaoComIcone(activity, channelId, titulo, msg, removeSom, notificationId,
				android.R.drawable.stat_sys_download, null);
	}

	public static void mostrarNotificacao(Activity activity, String channelId, String titulo, String msg,
																				boolean removeSom, int notificationId, Intent intent) {
		exibirNotificacaoComIcone(activity, channelId, titulo, msg,
				removeSom, notificationId, R.drawable.ic_onsafety, intent);
	}

	public static void mostrarNotificacao(Activity activity, int channelId, String titulo, String msg,
																				boolean removeSom, int notificationId) {

		Context context = Moblean.getContext();
		if (activity == null && context == null) {
			return;
		}
		// The channel id comes from a string resource, resolved through the activity when present,
		// otherwise through the application context.
		String channel = activity != null ? activity.getString(channelId) : context.getString(channelId);
		exibirNotificacaoComIcone(activity, channel, titulo, msg, removeSom, notificationId,
				android.R.drawable.stat_sys_download, null);
	}

	public static void mostrarNotificacaoExportacao(Activity activity, int channelId, String titulo, String msg,
																									boolean removeSom, int notificationId) {
		if (activity == null) {
			return;
		}
		exibirNotificacaoComIcone(activity, activity.getString(channelId), titulo,
				msg, removeSom, notificationId, android.R.drawable.stat_sys_upload, null);
	}

	public static void mostrarNotificacaoExportacao(Activity activity, String channelId, String titulo, String msg,
																									boolean removeSom, int notificationId) {
		exibirNotificacaoComIcone(activity, channelId, titulo,
				msg, removeSom, notificationId, android.R.drawable.stat_sys_upload, null);
	}

	public static TapTarget configurarTutorial(int idView, TapTarget view) {
		// Assigning idView lets the tutorial listener tell which target was tapped;
		// cancelable(false) means the user cannot dismiss it by tapping outside.
		return view
				.id(idView)
				.outerCircleColor(R.color.verde_onsafety)
				.outerCircleAlpha(.9f)
				.titleTextSize(30)
				.titleTextColor(R.color.branco)
				.descriptionTextSize(20)
				.descriptionTextColor(R.color.branco)
				.descriptionTextAlpha(.9f)
				.textColor(R.color.branco)
				.textTypeface(Typeface.SANS_SERIF)
				.dimColor(R.color.preto)
				.drawShadow(true)
				.cancelable(false)
				.transparentTarget(true)
				;
	}

	private static void exibirNotificacaoComIcone(Activity activity, String channelId, String titulo, String msg,
																								boolean removeSom, int notificationId, int ic_notification, Intent intent) {
		exibirNotificacao(activity, channelId, titulo, msg, removeSom, notificationId, ic_notification, intent, 0L);
	}

	private static void exibirNotificacao(Activity activity, String channelId, String titulo, String msg,
																				boolean removeSom, int notificationId, int ic_notification, Intent intent, long timeout) {
		// Nothing is posted without an activity, since it supplies the context for the intent,
		// builder and notification service.
		if (activity == null) {
			return;
		}

		// The permission request is asynchronous; the code goes on to post without waiting for the
		// answer.
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.POST_NOTIFICATIONS},
					Funcoes.PERMISSOES_NOTIFICACAO);
		}

		// By default, tapping the notification opens PrincipalActivity with CLEAR_TOP, reusing an
		// existing instance instead of stacking a new one.
		if (intent == null) {
			intent = new Intent(activity, PrincipalActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// Using notificationId as the request code keeps the PendingIntents of different
		// notifications apart; ONE_SHOT lets each be used once, and FLAG_IMMUTABLE is added from
		// API 23.
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, notificationId, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);


		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity, channelId)
				.setSmallIcon(removeSom ? R.drawable.ic_onsafety : ic_notification)
				.setContentTitle(titulo)
				.setContentText(msg)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(titulo);
		bigTextStyle.bigText(msg);
		mBuilder.setStyle(bigTextStyle);

		mBuilder.setChannelId(channelId);
		NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotifyMgr == null) {
			return;
		}
		// The channel must exist before notify on API 26+; its description is always the
		// update-notifications string.
		criarCanalNotificacao(mNotifyMgr, channelId, activity.getString(R.string.notificacoes_atualizacao), true);
		mNotifyMgr.notify(notificationId, mBuilder.build());
	}

	public static void criarCanalNotificacao(NotificationManager mNotifyMgr, String canalID, String descricao,
																					 boolean removeSom) {

		// A partir da API 26 e necessario criar um canal para as notificações
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Channels exist only from API 26; older versions need nothing.
			return;
		}
		NotificationChannel channel = mNotifyMgr.getNotificationChannel(canalID);
		// An existing channel is left untouched, so its first creator's name and sound setting
		// remain in effect.
		if (channel != null) {
			return;
		}
		channel = new NotificationChannel(canalID,
				descricao,
				NotificationManager.IMPORTANCE_DEFAULT);
		if (removeSom) {
			channel.setSound(null, null);
		}
		mNotifyMgr.createNotificationChannel(channel);
	}

	public static void cancelarNotificacao(Activity activity, int notificationId) {
		if (activity == null) {
			return;
		}
		NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotifyMgr != null) {
			mNotifyMgr.cancel(notificationId);
		}
	}

	public static void copyProperties(Object to, Object from) {

		// Only fields declared on each concrete class are read, not inherited ones, and values are
		// copied as references.
		Field[] fromFields = from.getClass().getDeclaredFields();
		Field[] toFields = to.getClass().getDeclaredFields();

		for (Field fromField : fromFields) {
			fromField.setAccessible(true);
			for (Field toField : toFields) {
				toField.setAccessible(true);
				if (fromField.getName().equals(toField.getName())) {
					// A field is copied only when both name and exact type match.
					if (fromField.getType().equals(toField.getType())) {
						try {
							toField.set(to, fromField.get(from));
						} catch (IllegalAccessException e) {
							Crashlytics.logException(e);
						}
					}
				}
			}

		}
	}

	public static int notificationId() {
		// Keeps the last five digits of the millisecond clock, giving 0 to 99999; ids repeat every
		// 100 seconds.
		String notId = String.valueOf(System.currentTimeMillis());
		//O tempo em milisegundos é grande demais para o ID da notificação
		return Integer.valueOf(notId.substring(notId.length() - 5));
	}

	/**
	 * Carrega o conteúdo de um arquivo local em bytes
	 *
	 * @param caminhoArquivo caminho do Arquivo
	 * @return bytes do arquivo, ou null se não existir, for remoto ou exceder o tamanho máximo
	 */
	public static byte[] carregarArquivo(String caminhoArquivo) {

		try {
			// Paths starting with "http" are treated as remote and return null, as do null paths
			// and missing files.
			if (caminhoArquivo != null && !caminhoArquivo.startsWith("http")) {
				File arquivo = new File(caminhoArquivo);
				if (arquivo.exists()) {

					InputStream inputStream = new FileInputStream(arquivo);
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int bufferSize = 1024;
					int soma = 0;
					byte[] buffers = new byte[bufferSize];

					int i;
					try {
						while ((i = inputStream.read(buffers)) != -1) {
							buffer.write(buffers, 0, i);
							// The counter grows by the full buffer size per read, not by the bytes
							// read, so the limit trips once more than 5120 reads have been made.
							soma += bufferSize;

							if (soma > TAMANHO_MAXIMO_ARQUIVO_BYTES) {
								throw new IOException(
										"Arquivo anexado maior do que o permitido será ignorado na exportacao");
							}
						}
					} finally {
						inputStream.close();
					}

					return buffer.toByteArray();
				}
			}

		} catch (IOException e) {
			// Any read failure, including the size limit, is logged and the method returns null.
			Crashlytics.logException(e);
		}

		return null;
	}

	public static String tamanhoUnidadeLegivel(double tamanhoEmBytes) {

		int baseDeciaml = 1024;
		int casasDecimais = 2;

		String tipoUnidade = "B";

		// Strictly greater, so exactly 1024 stays "1024.0B"; 1536 becomes "1.5KB" and 5,242,880
		// becomes "5.0MB". MB is the largest unit.
		if (tamanhoEmBytes > baseDeciaml) {
			tamanhoEmBytes = tamanhoEmBytes / baseDeciaml;
			tipoUnidade = "KB";

			if (tamanhoEmBytes > baseDeciaml) {
				tamanhoEmBytes = tamanhoEmBytes / baseDeciaml;
				tipoUnidade = "MB";
			}
		}

		// Multiplying by 100, rounding and dividing keeps two decimals; Double's toString drops
		// trailing zeros.
		double potencia = Math.pow(10d, casasDecimais);

		tamanhoEmBytes = tamanhoEmBytes * potencia;
		tamanhoEmBytes = Math.round(tamanhoEmBytes);
		tamanhoEmBytes = tamanhoEmBytes / potencia;

		return tamanhoEmBytes + tipoUnidade;
	}

	public static File criarArquivo(MediaType ext, String... prefixo) {
		String prefixoArquivo = "";
		if (prefixo != null) {
			for (String p : prefixo)
				prefixoArquivo += p;
		}

		File filePath = criarDiretorio();
		// The name is the joined prefixes plus "_" when any are given, the yyyyMMdd-HHmmss
		// timestamp, and the media subtype as extension, e.g. "foto_yyyyMMdd-HHmmss.jpeg" for
		// prefix "foto" and image/jpeg.
		String fileName = String.format("%s%s.%s", prefixoArquivo.isEmpty() ? prefixoArquivo : prefixoArquivo + "_", Funcoes.FORMATO_DATA_ARQUIVO.format(new Date()), ext.subtype());

		return new File(filePath, fileName);
	}

	public static File criarDiretorio() {
		// Cria o diretório de arquivos do app
		File filePath;
		// Up to API 28 files go to a public OnSafety folder; later versions use the app's own
		// external files folder.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			filePath = Environment.getExternalStoragePublicDirectory("OnSafety");
		} else {
			filePath = Moblean.getContext().getExternalFilesDir("OnSafety");
		}

		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	public static String encryptUrlParam(String url) {

		// Plain Base64 of the default-charset bytes; NO_WRAP keeps the output on one line.
		return Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
	}

	public static File criarArquivoPdf(String nomeArquivo) {

		// PDFs live in a "normas" subfolder of internal storage; only the folder is created, the
		// returned file is not.
		File diretorioTempPdf = new File(Moblean.getContext().getFilesDir(), "normas");

		if (!diretorioTempPdf.exists()) {
			diretorioTempPdf.mkdirs();
		}

		File arquivoPdf = new File(diretorioTempPdf, nomeArquivo.concat(".pdf"));

		return arquivoPdf;
	}

	public static void excluirArquivo(String caminhoArquivo) {

		File arquivo = new File(caminhoArquivo);

		// A missing file is silently ignored because the boolean result is discarded.
		arquivo.delete();

	}

	public static int dpToPx(float dp) {
		if (Moblean.getContext() == null) {//sem contexto da aplicação não há como converter
			return 0;
		}
		// Converts using the screen density, e.g. 8dp at density 2.0 gives 16px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Moblean.getContext().getResources().getDisplayMetrics());
		return Math.round(px);
	}

	public static boolean verificarValidadeNumeroCelularComDDI(String numeroTelefone) {

		// An empty value counts as valid, so the field is optional.
		if (numeroTelefone == null || numeroTelefone.isEmpty()) {
			return true;
		}

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();


		// O numero deve ser informado com o código do país precedido de +; numero sem + não
		// será aceito.
		if (!Strings.startsWithIgnoreCase(numeroTelefone, "+")) {
			return false;
		}

		// The country code is the text before the first space; for "+55 11 91234-5678", "55" is
		// removed from the front of "5511912345678", leaving "11912345678" as the national number.
		String codigoPais = numeroTelefone.split(" ")[0].replace("+", "");
		String celular = numeroTelefone.replace("+", "").replace(" ", "").replace("-", "");
		celular = celular.replaceFirst(codigoPais, "");


		// Non-numeric parts throw here and are reported as invalid.
		try {
			number.setCountryCode(Integer.valueOf(codigoPais)).setNationalNumber(Long.parseLong(celular));
			return phoneUtil.isValidNumber(number);

		} catch (Exception e) {
			return false;
		}


	}

	public static ArrayAdapter preencheArrayAdapter(Context ctx, int resourceValores) {
		// Values come from a string-array resource and are shown with the app's spinner item
		// layout.
		ArrayAdapter adapter = ArrayAdapter.createFromResource(ctx, resourceValores, R.layout.item_spinner);
		return adapter;
	}

	public static ArrayAdapter preencheArrayAdapterFiltro(Context ctx, List<?> valores) {

		// Uses the custom filtering adapter so the list can be narrowed as the user types.
		ArrayAdapter adapter = new ArrayAdapterFiltro<Object>(ctx, R.layout.item_spinner_dropdown, valores);

		adapter.setDropDownViewResource(com.facebook.R.layout.support_simple_spinner_dropdown_item);

		return adapter;
	}
}
