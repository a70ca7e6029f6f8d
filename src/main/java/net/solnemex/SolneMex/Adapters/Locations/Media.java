/*
 * Holds one file URL; the no-argument constructor leaves it null.
 */
package net.solnemex.SolneMex.Adapters.Locations;

public class Media {
    private String file_url;

    public Media(){

    }

    public Media(String file_url){
        this.file_url = file_url;
    }

    public String getFileUrl(){
        return file_url;
    }
}
