/*
 * Callback that receives an integer progress value.
 */
package unnamed;

public abstract interface ProgressListener
{
	public abstract void onProgress(int progress);
}
