-- The book database. Positions and sizes are pixels of the book's base page (768x1024 portrait),
-- scaled by the book's scale factor when read. Rows with a language are read only for that language;
-- a NULL language is read for every language.
CREATE TABLE book (base_width INTEGER NOT NULL, base_height INTEGER NOT NULL);
CREATE TABLE languages (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
-- low_res_image: a small picture of the whole page, shown while the page loads.
CREATE TABLE pages (id INTEGER PRIMARY KEY, page_nr INTEGER NOT NULL, width REAL NOT NULL, height REAL NOT NULL,
  low_res_image BLOB);
-- Elements are stacked in id order, the first on top, so a page's background takes the highest id.
CREATE TABLE elements (id INTEGER PRIMARY KEY, page_id INTEGER NOT NULL, language TEXT, type INTEGER NOT NULL,
  identifier TEXT, x REAL, y REAL, width REAL, height REAL, parent_id INTEGER DEFAULT 0,
  group_order INTEGER DEFAULT -1, additional_info TEXT, text TEXT, is_parallax INTEGER DEFAULT 0,
  parallax_intensity INTEGER DEFAULT 0, audio_loop INTEGER DEFAULT 0, auto_start INTEGER DEFAULT 0);
-- Images are stored in data; audio and video are files of the book's expansion zip named by filename.
-- duration is in seconds.
CREATE TABLE assets (id INTEGER PRIMARY KEY, element_id INTEGER NOT NULL, position INTEGER DEFAULT 0,
  type TEXT NOT NULL, filename TEXT, additional_info TEXT, duration REAL DEFAULT 0, data BLOB);
-- Intervals are in 1/90 s.
CREATE TABLE animation_options (element_id INTEGER NOT NULL, loop INTEGER DEFAULT 0, auto_start INTEGER DEFAULT 0,
  freezes_when_done INTEGER DEFAULT 0, loop_interval INTEGER DEFAULT 0, frame_interval INTEGER DEFAULT 9);
CREATE TABLE basic_interactions (id INTEGER PRIMARY KEY, element_id INTEGER NOT NULL, command TEXT,
  playable INTEGER DEFAULT 0);
-- A trigger with an element_id belongs to that element, one without to its page; start_delay is in ms.
CREATE TABLE event_triggers (id INTEGER PRIMARY KEY, page_id INTEGER NOT NULL, element_id INTEGER,
  language TEXT, target_identifier TEXT NOT NULL, start_delay INTEGER DEFAULT 0, auto_start INTEGER DEFAULT 0,
  target_viewport INTEGER DEFAULT 0);
CREATE TABLE viewports (id INTEGER PRIMARY KEY, page_id INTEGER NOT NULL, identifier TEXT NOT NULL, x REAL, y REAL);
-- Words of a text element: location and length are character offsets into the element's text.
CREATE TABLE sub_texts (id INTEGER PRIMARY KEY, element_id INTEGER NOT NULL, parent_sub_text_id INTEGER DEFAULT 0,
  name TEXT, x REAL, y REAL, width REAL, height REAL, location INTEGER, length INTEGER);
-- start and duration are seconds into the element's narration.
CREATE TABLE text_timings (id INTEGER PRIMARY KEY, element_id INTEGER NOT NULL, start REAL, duration REAL,
  location INTEGER, length INTEGER);
-- How long auto play stays on a page (seconds), and which text element narrates it.
CREATE TABLE auto_play_page_durations (page_nr INTEGER PRIMARY KEY, element_id INTEGER DEFAULT 0, duration REAL);
