/*
 * Mutable int box; increase and decrease change value in place for every holder of the instance.
 */
package topk.importer.gov;

class myInteger{

    
    public int value = 0;
    
    public void increase()
    {
        value++;
    }
    
    public void decrease()
    {
        value--;
    }
    
    public myInteger(int value){
        this.value=value;
    }
    
    public int intValue(){
        return value;
    }    
    
}
