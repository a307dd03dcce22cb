/*
 * Plain holder for an account's id, title and type strings.
 */
package cz.dorvezo.util;

public class AccountInfo
{
    public String mId;
    public String mTitle;
    public String mType;
}
