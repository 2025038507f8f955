/*
 * Declares an empty public class with no fields or methods.
 */
package acro.app.btmessenger;

public class ViewHolder {
}
