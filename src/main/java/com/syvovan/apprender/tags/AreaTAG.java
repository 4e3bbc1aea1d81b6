/*
 * Pairs an area label with an internal value; toString shows only the label.
 */
package com.syvovan.apprender.tags;

public class AreaTAG {


    public String area="";
    public String interno="";
    public AreaTAG(String area, boolean seleccionar)
    {
        // "Math=7" splits into area "Math" and interno "7". Because split drops trailing empty
        // strings, "Math=" yields one part, so interno stays blank.
        String [] partes = area.split("=");

        if(partes.length==2)
        {
            this.area = partes[0];
            this.interno = partes[1];

        }else
        {
            this.area = partes[0];
            this.interno = "";
        }

    }

    public AreaTAG(String area)
    {
        this.area = area;
    }



    @Override
    public String toString() {
        return area;
    }

}
