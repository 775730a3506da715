package unnamed;

public abstract interface ResponseCallback
{
	public abstract void onStart();	
	public abstract void onFinish();	
	public abstract void onFailure();
}
