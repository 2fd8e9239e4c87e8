/*
 * Contract for showing or hiding a loading indicator, optionally with a title and message.
 */
package Interfaces;

public interface ILoadingProgressBar {

	public void showLoading ( boolean show ); 
	
	public void showLoading ( boolean show, String title, String msg);
	
}
