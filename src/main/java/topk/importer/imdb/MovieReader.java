/*
 * Reads movie XML files from a directory tree and writes each movie's production year into the
 * existing movies rows. The directory walk, the pool of up to MAX_THREADS workers sharing one
 * enumeration, and the timer for each file follow ActorReader. Here a MovieHandler extracts title,
 * year and genres into a Movie, and store issues only the year update and commits after each file.
 */
package topk.importer.imdb;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mpisb.dbs.util.StemmerDriver;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import topk.db.ConnectionManager;

public class MovieReader {

    /**
     * Live workers: work reads the size to decide on a new thread, and die removes each worker.
     */
    Vector workers;
    Vector movieFiles = new Vector();
    Enumeration movies;

	int counter;
	
    public static final int MAX_THREADS = 8;

    public MovieReader()  throws Exception { 
      workers = new Vector(); 
    }
    
    public void work(String s) throws Exception { 
        File[] files = new File(s).listFiles(); 
        importDirectory(files);
        System.out.println(movieFiles.size() + " Movies.");
        movies = movieFiles.elements();
        
		// Returns once every file has been handed out, not when the workers finish.
		while (movies.hasMoreElements()) {
	        if (workers.size() < MAX_THREADS) {
	            Worker worker = new Worker(this);
	            workers.add(worker);
	            worker.start();
	        }
	        Thread.sleep(400);
		}
         }

    public static void main(String[] args) throws Exception {
		MovieReader R = new MovieReader();
		R.work(args[0]);
    }

    /**
     * Method that scan the movie Folders.
     *
     */
     private void importDirectory(File[] files){

		// Every regular file at any depth is queued, and each must have the numeric directory and
		// name that Movie parses.
		for(int i=0;i<files.length;i++){
		 	 if(files[i].isFile()){
		  		try {		  	
           			movieFiles.add(files[i]);
       			}catch (Exception e) {	e.printStackTrace();}
            }
		 	 else
				 importDirectory(files[i].listFiles());
		 }
    }


    /**
     * Each worker opens its own connection and prepares four statements on it.
     */
    static class Worker extends Thread {
        Connection           conn;
        PreparedStatement    ps1, ps2, ps3, ps_up;
        boolean              alive;
        final MovieReader    reader;

        public Worker(MovieReader reader) throws Exception {
            this.reader = reader;
            alive       = true;
    
            conn = new ConnectionManager("imdb", "PASSWORD", "db-host.example", "oracle92.db-host.example").getConnection();
    
            ps1  = conn.prepareStatement("INSERT INTO movies (ID,filename,path,title,year) VALUES (?,?,?,?,?)");
            ps2  = conn.prepareStatement("INSERT INTO features (ID, Term, TF, RTF) VALUES (?,?,?,?)");
            ps3  = conn.prepareStatement("INSERT INTO genres (ID, genre) VALUES (?,?)");
            ps_up  = conn.prepareStatement("UPDATE movies SET year = ? WHERE id = ?");
        }

        public void run() {
            WorkerTimer  timer = new WorkerTimer(this);
            
            try {
				while (alive) {
				    // Workers share the enumeration under its lock, as in ActorReader.
				    File file;
				    synchronized (reader.movies) {
				        if (!reader.movies.hasMoreElements()) break;
				        file = (File)reader.movies.nextElement();
				    }
				    Movie movie = reader.new Movie(file);
				    // An alarm before cancel runs die, which clears alive and closes ps_up and the
				    // connection, ending the loop.
				    timer.set(20000, false);
				    parse(movie);
				    store(movie);
					System.out.println(reader.counter + ":  " + movie.id + "  TITLE: " + movie.title + " YEAR: " + movie.year);
					timer.cancel();
					synchronized (reader) { reader.counter++; }
				}
			} catch (Exception any) {
			    any.printStackTrace();
			}
            
            // Reached however the loop ended, so the worker leaves workers and work may start a
            // new one.
            die();
        }

        /**
         * Parses one file with a new SAX parser; the finally block closes the file even when
         * parsing throws.
         */
        private void parse (Movie movie) throws Exception	{
    	     SAXParserFactory  saxParserFactory = SAXParserFactory.newInstance();
    	     SAXParser         saxParser        = saxParserFactory.newSAXParser();
    	     XMLReader         parser           = saxParser.getXMLReader();
    	     MovieHandler      handler          = new MovieHandler(reader, movie);

    	     InputSource       source = new InputSource(movie.getReader());
    
    	     parser.setContentHandler(handler);
    	     parser.setErrorHandler(handler);
    	     try {
    	         parser.parse(source);
    	     } finally {
    	         movie.closeReader();
    	     }
        }

        /**
         * Sets year, still the string as parsed, on the row whose id matches. If no such row
         * exists, the update changes nothing and raises no error.
         */
        private void store (Movie movie) throws Exception	{
            
            ps_up.setString(1, movie.year);
            ps_up.setLong(2, movie.id);
            ps_up.execute();
            conn.commit();
        }

        /**
         * Called from the timer's alarm or at the end of run; closes every statement before the
         * connection.
         */
        public void die() {
            alive = false;
            
            try {
                ps1.close();
                ps2.close();
                ps3.close();
                ps_up.close();
                conn.close();
            } catch (SQLException e) { e.printStackTrace(); }      
            
            reader.workers.remove(this);        
        }


        public  class WorkerTimer extends Timer { 
            Worker worker; 
            
            public WorkerTimer(Worker worker) { this.worker = worker; } 
            protected void alarm() { worker.die(); }
        }

    }
     
  
    /**
     * Inner class, made with reader.new Movie. title and year start empty so that the handler's
     * length checks work, and genres collects lower-cased genre strings.
     */
    class Movie {
       File file;
       long id;
       String title;
       String year;
       HashMap features;
       HashSet genres;
       Reader reader;
       
       public Movie(File file) {
           this.file = file;

           String dir = file.getParent().substring(file.getParent().lastIndexOf(System.getProperty("file.separator"))+1);
           String name = file.getName().substring(0, file.getName().indexOf("."));
           
           // Id is directory number * 1000000 + file number, for example 03/981206.xml gives 3981206.
           id = Integer.parseInt(dir)*1000000L +
       		    Integer.parseInt(name);
           this.title="";
           this.year="";
           features  = new HashMap();
           genres    = new HashSet();
           reader=null;
       }
       /**
        * closeReader closes the reader opened here, so getReader has to be called first.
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
     * Flags record whether text arrives inside genre, title or production_year; each closing tag
     * resets all three.
     */
    static class MovieHandler extends DefaultHandler {
       final MovieReader reader;
       Movie movie;
       boolean isGenre,   isTitle,   isYear;
       StemmerDriver stemmer;
       
       public MovieHandler(MovieReader reader, Movie movie) {
           this.reader     = reader;
           isGenre    =false;
           isTitle    =false;
           isYear    =false;
           stemmer=new StemmerDriver();
           this.movie = movie;
       }
       public void startElement(String uri, String local, String qName, Attributes atts) {
           // Compares the qualified name after lower-casing and trimming.
           if (qName.toLowerCase().trim().equals("genre")) isGenre = true;
           else
           if (qName.toLowerCase().trim().equals("title")) isTitle = true;
           else
           if (qName.toLowerCase().trim().equals("production_year")) isYear = true;
       }
       
       
       public void endElement(String uri, String local, String qName) {
           isYear = isTitle = isGenre = false;
       }
       public void characters(char[] ch, int start, int length) {
           String content = new String(ch, start, length).trim();

           stemmer.stem(content);

           // Trimmed chunks are appended only while the title is shorter than two characters. Once
           // it reaches two, later chunks and later title elements are ignored; a chunk "A "
           // followed by "Beautiful" gives "ABeautiful".
           if (isTitle && movie.title.length() < 2) {
	        movie.title+=content;
           }

           // Only the first non-blank chunk fills year, because a blank chunk leaves it empty;
           // production_year elements "1999" and then "2001" keep 1999.
           if (isYear && movie.year.length() == 0) {
               movie.year = content;
           }

           // Each chunk inside a genre element is added lower-cased, so "Drama" and "drama" count
           // once.
           if (isGenre) {
               movie.genres.add(content.toLowerCase());
           }

       }
    }
    
}
