package au.com.velrerex.entities;

/**
 * Base of the app's background tasks.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
