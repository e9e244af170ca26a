/*
 * Holds one long id, set by the constructor and publicly writable.
 */
package topk.importer.gov;

class myNode{

    public long myID=0;
    
    public myNode(long id){
        
        myID=id;
    }   

   
    
}
