package bkii.chat;

/**
 * Plain data holder; all fields are public and unchecked.
 */
public final class ListEntry{    
	public String title; 
	public String subtitle; 
	public int order;    
	public int unread;
}
