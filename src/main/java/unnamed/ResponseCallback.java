/*
 * Declares three argument-less callbacks: exitApp, returnToGame and onLoaded.
 */
package unnamed;

public abstract interface ResponseCallback
{
	public abstract void exitApp();	
	public abstract void returnToGame();	
	public abstract void onLoaded();
}
