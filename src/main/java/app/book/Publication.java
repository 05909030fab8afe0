/*
 * Holds one publication read from its manifest and the lookup tables built over its chapters,
 * pages, blobs and tasks. ManifestParser, an inner class, registers android.sax listeners that
 * write straight into the enclosing instance while the XML streams past, then checks the result
 * and throws ValidationException on the first problem. Each chapter is passed to addChapter only
 * when its end tag is reached, so the indexes fill in document order. load consults the static
 * cache, runs parseManifest on a miss, stores a good result in AppDatabase and the cache, and
 * turns each caught parse failure into an errorPublication instead of throwing.
 */
package app.book;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.SparseArray;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import app.book.Book.Item;
import app.book.Book.Section;
import app.book.Book.Task;
import app.book.Book.ValidationException;
import app.data.publication.AppDatabase;
import app.content.AppLocator;
import app.content.PublicationFiles;

/** A publication (or a module) read from its manifest; it consists of chapters. */
public class Publication
{
  public String publicationCode  = null; // the code comes from the manifest file
  public String title            = null;
  public String subtitle         = null;
  public String description      = null;
  public int version           = -1;
  public String revisionInfo     = null;
  /**
   * Only the exact value "task" selects 2; any other value, such as "page", selects 3.
   */
  public int progressGranularity;  // 2: by task, 3: by page
  /**
   * Only the exact value "chapter" selects 100; anything else selects 101. errorPublication leaves
   * this at 0.
   */
  public int contentsGranularity;  // 100: by chapter, 101: by chunk
  /**
   * Set by parseManifest from the parser's chunkIndex after a successful parse, so it counts chunk
   * elements across all chapters.
   */
  public int chunkCount; // total number of chunks
  
  public boolean showKeyboardPrompts = true;
  
  /**
   * Each page's index field equals its position here, numbered across chapter boundaries.
   */
  public List<Item> pages = new ArrayList<Item>(); // in-order list of pages in the publication
  public List<Book> chapters  = new ArrayList<Book>();
  
  /**
   * Filled by addChapter with put, so a duplicate id keeps the last page or chapter added.
   */
  public Map<String, Item> pagesById = new HashMap<String, Item>();
  public Map<String, Book> chaptersById  = new HashMap<String, Book>();

  public Map<String, Book.Blob> blobsById = new HashMap<String, Book.Blob>();
  public Map<String, Book.Task> tasksById = new HashMap<String, Book.Task>();
  
  // some interactive content is marked specially
  public List<Book.Blob> readerMenuBlobs = new ArrayList<Book.Blob>();   // blobs that represent items on the reader menu
  /**
   * Keyed by the quiz element's id attribute (flags.name), not by the blob id; a later quiz with
   * the same id replaces the earlier one.
   */
  public Map<String, Book.Blob> quizBlobsById = new HashMap<String, Book.Blob>(); 
  /**
   * If several quizzes are marked is-main, the last one parsed wins.
   */
  public String mainQuizId = null; // id of the quiz marked as "is-main"
  
  // codes of the features listed under "uses-features"
  public Set<String> features = new HashSet<String>(); 
  
  // parsed publications by publication code
  public static Map<String, Publication> cache = new HashMap<String, Publication>();

  /**
   * Every lookup below throws this when nothing is found, so callers never receive null.
   */
  public static class ItemNotFoundException extends Exception {}
  
  
  public Publication() {}
  
  
  /**
   * Appends one finished chapter and indexes its pages, tasks and blobs. Page indexes continue
   * from earlier chapters: if chapter one has 3 pages, the first page of chapter two gets index 3.
   */
  public final void addChapter(Book book)
  {
    chapters.add(book);
    chaptersById.put(book.code, book);
      
    for (Book.Section section: book.sections)
      for (Item item: section.items)
      {
        item.index = pages.size();
        pages.add(item);
        pagesById.put(item.id, item); 
      }
    
    // Tasks are registered before blobs so that a blob can link to a task of the same chapter or
    // of an earlier one; a task id first seen in a later chapter leaves blob.task null.
    for(Book.Task task: book.tasks)
      tasksById.put(task.taskId, task);
    
    for (Book.Blob blob: book.blobs)
    {
      blobsById.put(blob.id, blob);
          
      // some blobs are special
      if (blob.flags != null)
        quizBlobsById.put(blob.flags.name, blob); 
      
      // link the blob to its task
      if (blob.taskId != null)
      {
        // Stays null when no task with that id has been indexed yet; validation then skips the
        // task check for this blob.
        blob.task = tasksById.get(blob.taskId);
      }
    }   
  }
  
  public Book.Blob getBlob(String id) throws ItemNotFoundException
  {
    Book.Blob blob = blobsById.get(id);
    
    if (blob == null)
      throw new ItemNotFoundException();
    
    return blob; 
  }

  public Book.Blob getQuizBlob(String name) throws ItemNotFoundException
  {
    Book.Blob blob = quizBlobsById.get(name);
    
    if (blob == null)
      throw new ItemNotFoundException();
    
    return blob;
  }
  
  public Book getChapter(String id) throws ItemNotFoundException
  {
    Book book = chaptersById.get(id);
    if (book == null)
      throw new ItemNotFoundException();
    
    return book;
  }
  
  /**
   * Returns a read-only view, so chapters added later still show through it.
   */
  public List<Book> getChapters()
  {
    return Collections.unmodifiableList(chapters);
  }
    
  /**
   * Out-of-range indexes, negative ones included, surface as ItemNotFoundException rather than
   * IndexOutOfBoundsException.
   */
  public Item getPageAt(int index) throws ItemNotFoundException
  {
    try
    {
      return pages.get(index);
    }
    catch(IndexOutOfBoundsException exc)
    {
      throw new ItemNotFoundException();
    }
  }

  public Item getPageById(String id) throws ItemNotFoundException
  {
    Item item = pagesById.get(id);
    if (item == null)
      throw new ItemNotFoundException();
    
    return item;
  }
  
  public static class SelfEvaluation
  {
    public SelfEvaluation(int index, String text, String label1, String label2) {}
  }

  /**
   * Keys start at 1 and rise by one for each self-evaluation element in manifest order.
   */
  public SparseArray<SelfEvaluation> selfEvaluations = new SparseArray<SelfEvaluation>();

  /**
   * Ids start at 1, so 0 and anything above the count of statements are not found.
   */
  public SelfEvaluation getSelfEvaluation(int id) throws ItemNotFoundException
  {
    SelfEvaluation evalItem = selfEvaluations.get(id);
    if (evalItem == null)
      throw new ItemNotFoundException();
    
    return evalItem;
  }
  
  public Book.Task getTask(String id) throws ItemNotFoundException
  {
    Book.Task t = tasksById.get(id);
    if (t == null)
      throw new ItemNotFoundException();
    
    return t;
  }
  
  
  public int getPageCount() { return pages.size(); }
  
  
  public static class StoredText
  {
    public String key;
    public boolean synced;
    
    public String historicPolarKey;
    
    public StoredText(String k, boolean s, String p) { key = k; synced = s; historicPolarKey = p; } 
  }
  
  /**
   * Stays null unless the manifest has a stored-texts element, which replaces it with an empty
   * list before any stored-text is read.
   */
  public List<StoredText> storedTexts = null;
  /**
   * Created together with storedTexts; only entries carrying a historic-polar-key are added.
   */
  public Map<String, String> polarKeys = null; // historic key -> key
    

  /**
   * Non-static, so every listener writes into the enclosing Publication. The current* fields hold
   * the element between its start and end callbacks, and child listeners dereference them, which
   * relies on the manifest nesting that the element tree enforces.
   */
  public class ManifestParser
  {
    /**
     * Not reset per chapter, so chunk numbering runs across the whole publication.
     */
    public int chunkIndex = 0;
    public Book.Blob currentBlob;
    public Book currentChapter;
    public Section currentChunk;
    public Task currentTask;
    
    public ManifestParser() {}
   
    /**
     * Declares the exact element paths first (android.sax fires listeners only for these paths),
     * then attaches listeners, then streams the XML, then validates what was collected.
     */
    public void parse(InputStream stream) throws ValidationException, IOException, SAXException
    {
      RootElement root = new RootElement("module");
      Element usesFeatures = root.getChild("uses-features");
        Element feature = usesFeatures.getChild("feature");
      Element chapter = root.getChild("chapters").getChild("chapter");
        Element chunks = chapter.getChild("chunks");
          Element chunk = chunks.getChild("chunk");
            Element pages_  = chunk.getChild("pages");
              Element page  = pages_.getChild("page");
        Element blobs = chapter.getChild("blobs");
          Element blobElement  = blobs.getChild("blob");
            Element image = blobElement.getChild("image");
            Element answerImage = blobElement.getChild("answer-image");
            Element karaoke = blobElement.getChild("karaoke");
            Element video = blobElement.getChild("video");
            Element quiz = blobElement.getChild("quiz");
            // Registered without a listener, so its attributes are not read.
            blobElement.getChild("cloze");
            Element animation = blobElement.getChild("animation");
            Element readerMenu = blobElement.getChild("reader-menu");
            // PRESENTATION
            // (no internal tags for now)
            blobElement.getChild("presentation");
        Element tasks = chapter.getChild("tasks");
          Element taskElement  = tasks.getChild("task");
      Element selfEvaluation = root.getChild("self-evaluation");
      Element storedTexts = root.getChild("stored-texts");
        Element storedText = storedTexts.getChild("stored-text");
        
      // root ("module" element)
      root.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Missing values are not rejected here; the checks after Xml.parse reject them.
          publicationCode = attributes.getValue("publication-code");
          
          // A missing version becomes -3 and an unparsable one -4; both fail the version < 1 check
          // after parsing. For example, "7" gives 7.
          String ver = attributes.getValue("version");
          if (ver == null)
            version = -3;
          else
          try
          { version = Integer.parseInt(ver); }
          catch(NumberFormatException xept)
          { version = -4;}
          
          title = attributes.getValue("title");
          subtitle = attributes.getValue("subtitle");
          description = attributes.getValue("description");
          revisionInfo = attributes.getValue("revision-info");
          
          String granularity = attributes.getValue("progress-granularity");
          if (granularity.equals("task"))
            progressGranularity = 2;
          else 
            progressGranularity = 3;

          String granularity2 = attributes.getValue("contents-granularity");
          if (granularity2.equals("chapter"))
            contentsGranularity = 100;
          else 
            contentsGranularity = 101;
          
          // the language is read but not used
          attributes.getValue("lang");
          
          // custom data is only checked to be valid JSON
          String str = attributes.getValue("custom-data");
          if (str != null)
          {
            try
            {
              new JSONObject(str);
            }
            catch(JSONException exc)
            {
              exc.printStackTrace();
            }
          }
          
          // whether to show keyboard prompts
          if ("false".equals(attributes.getValue("show-keyboard-prompts")))
            showKeyboardPrompts = false;
          else
            showKeyboardPrompts = true; 
        }
      });

      feature.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // A set, so a repeated feature code is stored once.
          features.add(attributes.getValue("code"));
        }        
      });
      
      chapter.setElementListener(new ElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // The index is chapters.size() at start time, which is this chapter's 0-based position
          // because addChapter runs only at the end tag.
          currentChapter = new Book(chapters.size(),
              attributes.getValue("id"),
              attributes.getValue("title"),
              attributes.getValue("directory"));
        }
        
        @Override
        public void end()
        {
          // Indexing waits until the end tag so that every chunk, page, blob and task of the
          // chapter is already attached.
          addChapter(currentChapter);
          currentChapter = null;
        }
      });

      chunk.setElementListener(new ElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Post-increment numbers chunks from 0 across chapters: two chunks in chapter one get 0
          // and 1, and the first chunk of chapter two gets 2.
          currentChunk = currentChapter.addSection(attributes.getValue("id"),
                                                   attributes.getValue("title"),
                                                   attributes.getValue("code"),
                                                   chunkIndex++);
        }
        
        @Override
        public void end() { currentChunk = null; }
      });

      page.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Pages carry no directory attribute, so the enclosing chapter's directory is passed.
          currentChunk.addItem(attributes.getValue("id"),
                               attributes.getValue("title"),
                               currentChapter.directory, // directory is needed
                               attributes.getValue("filename"));
        }
      });
      
      // The child listeners below each fill one field of currentBlob; a repeated child of the same
      // kind overwrites the earlier value.
      blobElement.setElementListener(new ElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // extract important properties
          currentBlob = new Book.Blob(attributes.getValue("id"),
                                      attributes.getValue("filename"),
                                      attributes.getValue("layout"),
                                      attributes.getValue("layout-variant"),
                                      attributes.getValue("task-id"));      
        }
        
        @Override
        public void end()
        { 
          // connect the blob with its chapter
          currentBlob.book      = currentChapter;
          // Blobs are only collected here; they are indexed when the chapter ends and addChapter
          // runs.
          currentBlob.directory = currentChapter.directory;

          currentChapter.blobs.add(currentBlob);
          currentBlob = null;
        }
      });
      
      image.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          currentBlob.option = new Book.Option(attributes.getValue("path"),
                                               attributes.getValue("caption"));
        }
      });

      animation.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Validation later rejects a width or height of -1.
          currentBlob.range = new Book.IntPair(attributes.getValue("width"),
                                               attributes.getValue("height"));
        }
      });
      
      answerImage.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          currentBlob.choice = new Book.Choice(attributes.getValue("question-image"),
                                               attributes.getValue("answer-image"));
        }
      });
      
      karaoke.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          currentBlob.karaokeSettings = new Book.KaraokeSettings(attributes.getValue("audio-path"),
                                                  attributes.getValue("subtitle-path"),
                                                  attributes.getValue("image-dir"),
                                                  attributes.getValue("text-size"));
        }
      });
       
      video.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          currentBlob.label = new Book.Label(attributes.getValue("path"));
        }
      });

      quiz.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          currentBlob.flags = new Book.FeatureFlags(attributes.getValue("id"),
                                                    attributes.getValue("is-assessment"),
                                                    attributes.getValue("is-tracked"),
                                                    attributes.getValue("is-main"));
          
          // An assessment quiz's id becomes the category of its chapter.
          if (currentBlob.flags.isAssessment)
            currentChapter.category = currentBlob.flags.name; // a.k.a. id
          
          if (currentBlob.flags.isMain)
            mainQuizId = currentBlob.flags.name;
        }
      });
      
      // item on the reader menu
      readerMenu.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          currentBlob.menu = new Book.ReaderMenuItem(attributes.getValue("text"),
                                                attributes.getValue("overflow-icon"),
                                                attributes.getValue("platform"));
          
          // Added during parsing, before validation; if validation fails, load discards the whole
          // publication anyway.
          if (currentBlob.menu.visibleOnAndroid)
            readerMenuBlobs.add(currentBlob);
        }
      });
      
      taskElement.setElementListener(new ElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Tasks have no child listeners; the task is appended to its chapter at the end tag.
          currentTask = new Book.Task(attributes.getValue("task-id"),
                                      currentChapter);
        }
        
        @Override
        public void end()
        {
          currentChapter.tasks.add(currentTask);
          currentTask = null;  
        }
      });

      selfEvaluation.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Size plus one makes keys ascending from 1, which append requires: the third statement
          // gets key 3.
          int index = selfEvaluations.size() + 1;
          selfEvaluations.append(index,
              new SelfEvaluation(index, 
                                 attributes.getValue("statement"),
                                 attributes.getValue("low-label"),
                                 attributes.getValue("high-label")));
        }
      });

      
      storedTexts.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Publication.this is needed because the local Element named storedTexts hides the
          // field.
          Publication.this.storedTexts = new ArrayList<StoredText>();
          polarKeys = new HashMap<String, String>();
        }
      });
      
      storedText.setStartElementListener(new StartElementListener()
      {
        @Override
        public void start(Attributes attributes)
        {
          // Only the exact string "true" marks the text as synced.
          Publication.this.storedTexts.add(new StoredText(attributes.getValue("key"),
                                         "true".equals(attributes.getValue("synced")),
                                         attributes.getValue("historic-polar-key")));
          
          // map the historic key to the current one
          if (attributes.getValue("historic-polar-key") != null)
            polarKeys.put(attributes.getValue("historic-polar-key"), attributes.getValue("key"));
        }
      });
      
      // All listeners above fire inside this call, with the input decoded as UTF-8.
      Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
      
      // Validation starts only after the whole document is read and stops at the first failure.
      if(publicationCode == null)
        throw new ValidationException("No publication code");
        
      if (version < 1)
        throw new ValidationException("Bad version number: null");
      
      if (title == null)
        throw new ValidationException("No title");
      
      if (revisionInfo == null)
        throw new ValidationException("No revision info");
      
      if (chapters.isEmpty())
        throw new ValidationException("No chapters");
        
      for (Book book: chapters)
      {
        if (book.code == null)
          throw new ValidationException("No id for chapter " + book.id);

        if (book.title == null)
          throw new ValidationException("No title for chapter " + book.id);
        
        if (book.directory == null)
          throw new ValidationException("No directory for chapter " + book.id);
        
        if (book.sections.isEmpty())
          throw new ValidationException("No chunks in chapter " + book.id);
  
        for (Book.Section section: book.sections)
        {
          if (section.id == null)
            throw new ValidationException("Chunk with no id in chapter " + section.book.code);

          if (section.title == null)
            throw new ValidationException("No title for chunk " + section.id);
          
          if (section.items.isEmpty())
            throw new ValidationException("No pages in chunk " + section.id);
          
          for (Book.Item item: section.items)
          {
            if (item.id == null)
              throw new ValidationException("Page with no id in chapter " + item.book.directory);
    
            if (item.title == null)
              throw new ValidationException("No title for page " + item.id);
            
            if (item.fileName == null)
              throw new ValidationException("No filename for [page " + item.id);
          }
        }
        
        for (Book.Blob blob: book.blobs)
        {
          if (blob.id == null)
            throw new ValidationException("Blob with no id in chapter " + blob.book.directory);
    
          if (blob.fileName == null)
            throw new ValidationException("No filename for blob " + blob.id);
    
          if (blob.type == null)
            throw new ValidationException("No layout for blob " + blob.id);
          
          // an internal invariant
          if (blob.karaokeSettings != null && !blob.type.equals("karaoke"))
            throw new ValidationException("Incorrect layout (should be karaoke) for blob " + blob.id);
          
          if (blob.karaokeSettings == null && blob.type.equals("karaoke"))
            throw new ValidationException("Incorrect layout (should not be karaoke) for blob " + blob.id); 
      
          // another internal invariant
          if (blob.label != null && !blob.type.equals("video"))
            throw new ValidationException("Incorrect layout (should be video) for blob " + blob.id);
          
          if (blob.label == null && blob.type.equals("video"))
            throw new ValidationException("Incorrect layout (should not be video) for blob " + blob.id);
          
          // Each failure in the sub-element checks is rethrown wrapped with the blob id, keeping
          // the original as the cause.
          try
          {
            if (blob.option != null)
            {
              if (blob.option.path == null) throw new ValidationException("No path for blob/image");
            }
            
            if (blob.choice != null)
            {
              if (blob.choice.questionImage == null) throw new ValidationException("No questionImage for blob/answer-image");
              
              if (blob.choice.answerImage == null) throw new ValidationException("No answerImage for blob/answer-image"); 
            }
      
            if(blob.karaokeSettings != null)
              blob.karaokeSettings.validate();
            
            if(blob.label != null)
            {
              if (blob.label.path == null) throw new ValidationException("No videoPath for blob/answer-image");
            }
            
            // A quiz may be an assessment or tracked, but not both.
            if (blob.flags != null && blob.flags.isAssessment && blob.flags.isTracked)
              throw new ValidationException("Quiz blob with both is-assessment and is-tracked");
            
            if (blob.range != null)
            {
              if (blob.range.first  == -1) throw new ValidationException("No width for blob/animation");
              if (blob.range.second == -1) throw new ValidationException("No height for blob/animation");
            }
            
            if (blob.menu != null)
            {
              if (blob.menu.name == null) throw new ValidationException("No text for blob/reader-menu");
            }
            
            if (blob.task != null)
              blob.task.validate();
          }
          catch(ValidationException exc)
          {
            throw new ValidationException("Invlid sub-type for blob" + blob.id, exc);
          }
        }
        
        // Every task of the chapter is validated here, including tasks already checked through a
        // blob link.
        for (Book.Task task: book.tasks)
          task.validate();        
      }
    }
  }

  /**
   * Opens manifest.xml and parses it into a new instance. On any failure the stream is closed,
   * errors from close are ignored, and the original exception is rethrown; chunkCount is set only
   * when parsing succeeds.
   */
  public static Publication parseManifest(PublicationFiles files) throws ValidationException, IOException, SAXException
  {
    Publication publication = new Publication();

    BufferedInputStream stream = new BufferedInputStream(files.openStream("manifest.xml"));

    try
    {
      Publication.ManifestParser parser = publication.new ManifestParser();
      parser.parse(new BufferedInputStream(stream));
      
      publication.chunkCount = parser.chunkIndex;
    }
    catch(Throwable exc)
    {
      try
      { stream.close(); }
      catch(Throwable doNotCare) {}
      throw exc;
    }
    stream.close();
      
    return publication;
  }
  
  /**
   * Returns the cached instance when there is one. Otherwise it parses, rejects a manifest whose
   * code differs from files.publication, saves the result to AppDatabase and caches it under the
   * code, which equals files.publication at that point. FileNotFoundException must be caught
   * before IOException because it is a subclass.
   */
  public static Publication load(PublicationFiles files)
  {
    Publication publication = cache.get(files.publication);
    if (publication != null)
    {
      return publication;
    }

    try
    {
      publication = parseManifest(files);
      
      if (!files.publication.equals(publication.publicationCode))
        return errorPublication("incorrect publication code");
      
      AppDatabase.savePublication(publication);
      AppDatabase.saveContents(publication);
      cache.put(publication.publicationCode, publication);

      return publication;
    }
    catch(FileNotFoundException xept)
    {
      return errorPublication("missing manifest");
    }
    catch(IOException xept)
    {
      return errorPublication("error reading manifest");
    }
    catch(SAXException xept)
    {
      return errorPublication("ill-formed manifest");
    }
    catch(ValidationException xept)
    {
      return errorPublication("invalid manifest");
    }
  }
  
  // placeholder publication carrying the error message as its chapter title
  public static Publication errorPublication(String msg)
  {
    Publication publication = new Publication();
    
    publication.publicationCode = "error";
    publication.title = "[error]";
    publication.revisionInfo = "[error]";
    publication.version = -2;
    publication.progressGranularity = 3;
    
    // meager, but consistent
    
    Book book = new Book(0, "error/error", "[error: " + msg + "]", "error");
    book.addSection("error/error/error", "[error]", "error", 0).addItem("error/error/error.html", "[error]", "error", "error.html");
    
    publication.addChapter(book);
    
    return publication;
  }
  
  /**
   * Delegates to the publication host found for the context; it neither reads the cache nor parses
   * anything.
   */
  public static Publication forContext(Context context) { return AppLocator.getPublicationHost(context).getNavigator(); }
}
