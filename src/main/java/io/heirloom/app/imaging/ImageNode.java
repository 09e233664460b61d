/*
 * Plain holder pairing a node's integer id with its URI string.
 */
package io.heirloom.app.imaging;

public class ImageNode
{
    public ImageNode(int id, String uri)
    {
        this.id = id;
        this.uri = uri;
    }
    
    public int id;
    public String uri;
}
