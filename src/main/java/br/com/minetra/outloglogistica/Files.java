package br.com.minetra.outloglogistica;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lida com todo o gerenciamento de arquivos
 */
public class Files {
    /**
     * The context given to this instance's constructor.
     */
    private Context mContext;
    private static final String LOG_ID = "Files";
    String dir;


    /**
     * construtor
     *
     * @param ctx - Contexto da aplicação
     * @param pth - Diretório da Aplicação
     */
    public Files(Context ctx, String pth) {
        dir = pth;
        mContext = ctx;
    }

    /**
     * Cria arquivo dentro do diretório da aplicação
     *
     * @param name     - Nome do Arquivo.
     * @param contents - Conteúdo do Arquivo.
     * @return Boolean
     */
    public boolean createFile(String name, String contents) {
        String path = mContext.getFilesDir().toString();
        File file = new File(path, name);
        // An existing file is never overwritten; the caller gets false for it, as for a failed
        // write.
        if (!file.isFile()) {
            OutputStream fOut = null;
            try {
                file.createNewFile();
                fOut = new FileOutputStream(file);
                // getBytes() uses the platform default charset.
                byte[] buf = contents.getBytes();
                fOut.write(buf);
                fOut.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // arquivo ja existente ou falha na gravação
        return false;
    }

    /**
     * Deleta o arquivo do diretório da aplicação
     *
     * @param name - Nome do Arquivo
     * @return Boolean
     */
    public boolean deleteFile(String name) {
        String path = mContext.getFilesDir().toString();
        File file = new File(path, name);
        // Returns true whenever a regular file existed, whatever delete() reports.
        if (file.isFile()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Verifica se o arquivo consta no diretório da aplicação
     *
     * @param name - Nome do Arquivo
     * @return Boolean
     */
    public boolean hasFile(String name) {
        boolean res;
        String path = mContext.getFilesDir().toString();
        File file = new File(path, name);
        res = file.isFile();
        if (res) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Le o arquivo dentro do diretório da aplicação
     *
     * @param path - Diretório Completo do arquivo a ser lido
     * @return String
     */
    public String readFile(String path) throws Exception {
        String dir = mContext.getFilesDir().toString();
        // The argument is a name relative to getFilesDir(), not a full path.
        File file = new File(dir, path);
        FileInputStream is;
        String result = null;
        is = new FileInputStream(file);
        result = convertStreamToString(is);
        is.close();

        return result;
    }

    /**
     * Converte linhas em string
     *
     * @param is - Linhas do arquivo a ser lido
     * @return String
     */
    private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, ends in "\n", so original line endings become "\n"
            // and the result gains a trailing newline.
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Remove listas anteriores do diretório da aplicação
     *
     * @param date - data da lista: a lista da data corrente sera mantida
     * @return boolean
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public boolean removeOldList(String date) throws Exception {
        String path = mContext.getFilesDir().toString();
        File f = new File(path);
        // arquivo a ser mantido: "lst_aaaammdd.txt"
        date = date.substring(6) + date.substring(3, 5) + date.substring(0, 2);
        String namefile = "lst_" + date + ".txt";
        File fl[] = f.listFiles();
        if (fl != null) {
            for (File file : fl) {
                if (file.isFile()) {
                    if (file.getName().endsWith(".txt")) {
                        // Any .txt whose name contains "lst_" is deleted unless it contains the
                        // kept name.
                        if (file.getName().contains("lst_") && !(file.getName().contains(namefile))) {
                            file.delete();
                        }
                    }
                } else if (file.isDirectory()) {

                }
            }
        }

        // Always true; a null listing only skips the loop.
        return true;
    }

    /**
     * Obtem a data de início gravada no arquivo da ordem de serviço
     *
     * @param fs - nome do arquivo
     * @return String
     */
    public String getTime(String fs) {
        String ch_result = "";
        String js;
        try {
            js = readFile(fs);
        } catch (Exception e) {
            Log.d(LOG_ID, "Falha na Leitura");
            e.printStackTrace();
            // An empty string fails JSON parsing, so ch_result stays empty.
            js = "";
        }

        JSONObject json;
        try {
            json = new JSONObject(js);
            ch_result = json.getString("date_begin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing file or date_begin, or one shorter than aaaa-mm-dd, gives "".
        if (ch_result.length() < 10)
            return "";

        // Expects date_begin as aaaa-mm-dd plus an optional suffix, which is kept after index 10;
        // "aaaa-mm-dd hh:mm" becomes "dd/mm/aaaa hh:mm".
        String buffer = ch_result.substring(8, 10) + "/" + ch_result.substring(5, 7) + "/" +
                ch_result.substring(0, 4) + ch_result.substring(10);

        return buffer;
    }
}
