/*
 * Stand-in for com.victorlaerte.asynctask.AsyncTask (jfx-asynctask, served by no registry): only the
 * members this program calls. doInBackground runs on its own thread; onPreExecute and onPostExecute
 * run on the JavaFX thread.
 */
package com.victorlaerte.asynctask;

import javafx.application.Platform;

public abstract class AsyncTask<T1, T2, T3> {

    private boolean daemon = true;

    public abstract void onPreExecute();

    public abstract T3 doInBackground(@SuppressWarnings("unchecked") T1... params);

    public abstract void onPostExecute(T3 result);

    public abstract void progressCallback(@SuppressWarnings("unchecked") T2... params);

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    @SafeVarargs
    public final void execute(T1... params) {
        Platform.runLater(() -> {
            onPreExecute();
            Thread hilo = new Thread(() -> {
                T3 resultado = doInBackground(params);
                Platform.runLater(() -> onPostExecute(resultado));
            });
            hilo.setDaemon(daemon);
            hilo.start();
        });
    }
}
