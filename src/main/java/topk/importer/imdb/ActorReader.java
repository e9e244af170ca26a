/*
 * Imports actor XML files from a directory tree into the actors and actor_movies tables. work
 * collects every file under the given directory, then keeps up to MAX_THREADS Worker threads
 * running while files remain. Each worker takes the next file from the shared enumeration, parses
 * it with an ActorHandler into an Actor, and stores it over its own connection. A WorkerTimer
 * armed around each file can end a worker through die, which removes it from workers so that work
 * can start a replacement.
 */
package topk.importer.imdb;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mpisb.dbs.util.StemmerDriver;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import topk.db.ConnectionManager;

public class ActorReader {

    /**
     * Live workers: work reads the size to decide whether to start another, and each worker
     * removes itself in die.
     */
    Vector workers;
    Vector actorFiles = new Vector();
    Enumeration actors;

	int counter;
	
    public static final int MAX_THREADS = 8;

    public ActorReader()  throws Exception { 
      workers = new Vector(); 
    }
    
    public void work(String s) throws Exception { 
        // The argument must name a directory; listFiles gives null otherwise, and importDirectory
        // fails on it.
        File[] files = new File(s).listFiles(); 
        importDirectory(files);
        System.out.println(actorFiles.size() + " Actors.");
        // Workers share this one Enumeration and take hasMoreElements and nextElement under its lock.
        actors = actorFiles.elements();
        
		// Polls every 400 ms and returns as soon as the enumeration is exhausted, without waiting
		// for running workers to finish their last files.
		while (actors.hasMoreElements()) {
	        if (workers.size() < MAX_THREADS) {
	            Worker worker = new Worker(this);
	            workers.add(worker);
	            worker.start();
	        }
	        Thread.sleep(400);
		}
         }

    public static void main(String[] args) throws Exception {
		ActorReader R = new ActorReader();
		R.work(args[0]);
    }

    /**
     * Method that scan the actor Folders.
     *
     */
     private void importDirectory(File[] files){

		// Walks the tree depth first and queues every regular file at any depth, whatever its
		// extension, so each one must have the numeric directory and name that Actor parses.
		for(int i=0;i<files.length;i++){
		 	 if(files[i].isFile()){
		  		try {		  	
           			actorFiles.add(files[i]);
       			}catch (Exception e) {	e.printStackTrace();}
            }
		 	 else
				 importDirectory(files[i].listFiles());
		 }
    }


    /**
     * Each worker owns its connection and two prepared statements, so no JDBC object is shared
     * between threads.
     */
    static class Worker extends Thread {
        Connection           conn;
        PreparedStatement    ps1, ps3;
        boolean              alive;
        final ActorReader    reader;

        public Worker(ActorReader reader) throws Exception {
            this.reader = reader;
            alive       = true;
    
            conn = new ConnectionManager("imdb", "PASSWORD", "db-host.example", "oracle92.db-host.example").getConnection();
    
            ps1  = conn.prepareStatement("INSERT INTO actors (ID,filename,path,name,sex) VALUES (?,?,?,?,?)");
            ps3  = conn.prepareStatement("INSERT INTO actor_movies (ID, movie) VALUES (?,?)");
        }

        public void run() {
            WorkerTimer  timer = new WorkerTimer(this);
            
            try {
				// The loop ends when the enumeration is empty, when die has cleared alive, or when
				// an exception is caught below.
				while (alive) {
				    File file;
				    synchronized (reader.actors) {
				        if (!reader.actors.hasMoreElements()) break;
				        file = (File)reader.actors.nextElement();
				    }
				    Actor actor = reader.new Actor(file);
				    // If the alarm fires before cancel, WorkerTimer.alarm calls die, which clears
				    // alive and closes the statements and connection, so the worker stops after
				    // that file at the latest.
				    timer.set(20000, false);
				    parse(actor);
				    store(actor);
					System.out.println(reader.counter + ":  " + actor.id + "  NAME: " + actor.name + " SEX: " + actor.sex);
					timer.cancel();
					// counter is incremented from several threads, under the reader's lock.
					synchronized (reader) { reader.counter++; }
				}
			} catch (Exception any) {
			    any.printStackTrace();
			}
            
            // Runs however the loop ended, so the worker leaves workers and releases its
            // connection.
            die();
        }

        /**
         * Uses a fresh SAX parser for each file, and the handler fills the Actor. DefaultHandler
         * ignores recoverable errors and warnings and throws on fatal ones; the finally block
         * closes the file either way.
         */
        private void parse (Actor actor) throws Exception	{
    	     SAXParserFactory  saxParserFactory = SAXParserFactory.newInstance();
    	     SAXParser         saxParser        = saxParserFactory.newSAXParser();
    	     XMLReader         parser           = saxParser.getXMLReader();
    	     ActorHandler      handler          = new ActorHandler(reader, actor);

    	     InputSource       source = new InputSource(actor.getReader());
    
    	     parser.setContentHandler(handler);
    	     parser.setErrorHandler(handler);
    	     try {
    	         parser.parse(source);
    	     } finally {
    	         actor.closeReader();
    	     }
        }

        /**
         * Inserts the actor row with an empty path, then one actor_movies row per collected movie
         * id, then commits.
         */
        private void store (Actor actor) throws Exception	{
            ps1.setLong(1, actor.id);
            ps1.setString(2, actor.file.getName());
            ps1.setString(3, "");	// path 
            ps1.setString(4, actor.name);
            ps1.setString(5, actor.sex);
            ps1.execute();

            int c =0;
            
            Iterator i = actor.movies.iterator();
            
            while (i.hasNext()) {
                Long movie = (Long) i.next();
                ps3.setLong(1, actor.id);
                ps3.setLong(2, movie.longValue());
                ps3.addBatch();
                
                // c is tested before it is incremented, so the batch is sent after the 1st, 201st,
                // 401st and later movies; the final executeBatch below sends the rest.
                if (c%200 == 0)
                    ps3.executeBatch();
                c++;
            }

            ps3.executeBatch();
            conn.commit();
        }

        /**
         * Called from the timer's alarm as well as at the end of run.
         */
        public void die() {
            alive = false;
            
            try {
                ps1.close();
                ps3.close();
                conn.close();
            } catch (SQLException e) { e.printStackTrace(); }      
            
            reader.workers.remove(this);        
        }


        /**
         * Ties the Timer's alarm to die, so an expired timer ends this worker.
         */
        public  class WorkerTimer extends Timer { 
            Worker worker; 
            
            public WorkerTimer(Worker worker) { this.worker = worker; } 
            protected void alarm() { worker.die(); }
        }

    }
     
  
    /**
     * Inner class, created with reader.new Actor. name and sex start empty, and the handler fills
     * them along with movies, a set of Long movie ids.
     */
    class Actor {
       File file;
       long id;
       String name;
       String sex;
       HashSet movies;
       Reader reader;
       
       public Actor(File file) {
           this.file = file;

           // The id combines the parent directory name and the file name before the first dot, for
           // example directory 03 and file 981206.xml give 3*1000000 + 981206 = 3981206. Both names
           // must be integers.
           String dir = file.getParent().substring(file.getParent().lastIndexOf(System.getProperty("file.separator"))+1);
           String name = file.getName().substring(0, file.getName().indexOf("."));
           
           id = Integer.parseInt(dir)*1000000L +
       		    Integer.parseInt(name);
           this.name="";
           this.sex="";
           movies  = new HashSet();
           reader=null;
       }
       /**
        * Opens a new FileReader and keeps it, so closeReader works only after getReader, as parse
        * calls them.
        */
       public Reader getReader() throws Exception{
           reader=new FileReader(file);
           return reader;
       }
       public void closeReader() throws Exception{
           reader.close();
       }   
    }
 
    /**
     * isName and isSex mark whether text arrives inside a name or sex element; acted_in elements
     * add movie ids to the actor.
     */
    static class ActorHandler extends DefaultHandler {
       final ActorReader reader;
       Actor actor;
       boolean isName,   isSex;
       StemmerDriver stemmer;
       
       public ActorHandler(ActorReader reader, Actor actor) {
           this.reader     = reader;
           isName    =false;
           isSex= false;
           stemmer=new StemmerDriver();
           this.actor = actor;
       }
       public void startElement(String uri, String local, String qName, Attributes atts) {
           // Matches on the qualified name after lower-casing and trimming, so Name and NAME also
           // match.
           if (qName.toLowerCase().trim().equals("name")) isName = true;
           else
           if (qName.toLowerCase().trim().equals("sex")) isSex = true;
           else
           if (qName.toLowerCase().trim().equals("acted_in")) {
               
        	   for (int i=0; i<atts.getLength(); i++) {
		    
        		   /*
        		    * <acted_in xlink:href = "../../movies/03/981206.xml" xlink:title = "981206.xml" xlink:type = "simple">
        		    */
		    
        		   if (atts.getQName(i).indexOf("href")>-1) {
        			   if (atts.getValue(i)!=null) {
		       
        				   String value = atts.getValue(i);
        				   // Takes the text between "movies/" and the last '/' as the directory,
        				   // so for "../../movies/03/981206.xml" dir is 03 and the id is 3*1000000 +
        				   // 981206 = 3981206, the same formula as Actor.
        				   String dir   = value.substring(value.lastIndexOf("movies")+7, value.lastIndexOf("/"));
        				   // The file part runs from the last '/' to the last ".xml". An href
        				   // without ".xml", or with a non-numeric directory or name, throws, and
        				   // the exception ends the worker's loop.
        				   String name  = value.substring(value.lastIndexOf("/") + 1, value.lastIndexOf(".xml"));
        	
        				   Long movie_id = new Long(Integer.parseInt(dir)*1000000L +
        						   Integer.parseInt(name));
		       
        				   // The set drops a movie linked twice from the same file, so store
        				   // inserts each actor and movie pair once.
        				   actor.movies.add(movie_id);
        			   }
        		   }
        	   }   
           }
       }
       
       /**
        * Any closing tag clears both flags. The cleanup turns " Doe, John " into "Doe John" and
        * then into "Doe_John".
        */
       public void endElement(String uri, String local, String qName) {
           if (isName) {
        	   actor.name = actor.name.trim().replaceAll(",","");  //remove ',' in names
        	   actor.name = actor.name.replace(' ','_');  //replace ' ' with '_'
           }
           isSex = isName = false;
       }
       public void characters(char[] ch, int start, int length) {
           String content = new String(ch, start, length).trim();

           if (isName) {
        	   // characters may be called several times for one element; the chunks are joined
        	   // untrimmed, so a blank next to an entity stays, and endElement cleans the name.
        	   actor.name += new String(ch, start, length);
           }
           
           // Each chunk replaces sex, so when the text is split, the last trimmed chunk is kept.
           if (isSex) {
               actor.sex = content;
           }
       }
    }
    
}
