/*
 * Plain holder for one attribute as a key string and value string.
 */
package io.heirloom.app.imaging;

public class ImageNodeAttr
{
    public ImageNodeAttr(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
    
    public String key;
    public String value;
}
