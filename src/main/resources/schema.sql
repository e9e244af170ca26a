-- The project's schema: every table and column that the code reads or writes, one database per
-- Oracle user (topk, news, gov, gov2, tb2, crawler, imdb), in MariaDB's Oracle mode.
SET sql_mode = 'ORACLE';

CREATE DATABASE topk;
CREATE TABLE topk.queryterms (queryid VARCHAR2(100), term VARCHAR2(200));
CREATE TABLE topk.queryresults (queryid VARCHAR2(100), type VARCHAR2(100), time NUMBER,
  sortedaccess NUMBER, randomaccess NUMBER, maxscandepth NUMBER, cachesize NUMBER, num_pqs NUMBER,
  pq_maxsize NUMBER, pq_selectmins NUMBER, pq_inserts NUMBER, pq_removes NUMBER, pq_rebuilds NUMBER,
  "precision" NUMBER);
CREATE TABLE topk.querylists (queryid VARCHAR2(100), type VARCHAR2(100), docid NUMBER, score NUMBER,
  rank NUMBER);
CREATE TABLE topk.indexlists (term VARCHAR2(200), id NUMBER, score NUMBER);
CREATE TABLE topk.indexlists_news (term VARCHAR2(200), id NUMBER, score NUMBER);
CREATE TABLE topk.indexlists_gov2rtfpr (term VARCHAR2(200), id NUMBER, score NUMBER);
CREATE TABLE topk.indexlists_tb2_rtfidfpr (term VARCHAR2(200), id NUMBER, score NUMBER);
CREATE TABLE topk.indexlists_ex2 (term VARCHAR2(200), score NUMBER, id NUMBER, maxterm VARCHAR2(200),
  maxscore NUMBER, minscore NUMBER);
CREATE TABLE topk.idfvalues (term VARCHAR2(200), idf NUMBER);

CREATE DATABASE news;
CREATE TABLE news.documents (id VARCHAR2(100), nid NUMBER, file VARCHAR2(1000), filename VARCHAR2(1000));
CREATE TABLE news.pterms (id NUMBER, term VARCHAR2(200), pos NUMBER);
CREATE TABLE news.idfvalues (term VARCHAR2(200), idf NUMBER);
CREATE TABLE news.terms (id VARCHAR2(100), pos NUMBER, term VARCHAR2(200), origin VARCHAR2(200),
  tag VARCHAR2(100));
CREATE TABLE news.features (id VARCHAR2(100), term VARCHAR2(200), tf NUMBER, rtf NUMBER, rtfidf NUMBER);

CREATE DATABASE gov;
CREATE TABLE gov.documents (id NUMBER, govid VARCHAR2(100), url VARCHAR2(1000), title VARCHAR2(1000),
  preview VARCHAR2(2000), host VARCHAR2(500), pagerank NUMBER, authscore NUMBER);
CREATE TABLE gov.duplicates (url VARCHAR2(1000), block NUMBER);
CREATE TABLE gov.links (docid NUMBER, link VARCHAR2(1000), annotation VARCHAR2(1000), host VARCHAR2(500),
  linkid NUMBER);
CREATE TABLE gov.anchor_features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER);
CREATE TABLE gov.title_features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER);
CREATE TABLE gov.url_features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER);
CREATE TABLE gov.documents2 (id NUMBER, govid VARCHAR2(100), status VARCHAR2(100), hasframes NUMBER,
  hasforms NUMBER, url VARCHAR2(1000), title VARCHAR2(1000), preview VARCHAR2(2000), host VARCHAR2(500),
  filename VARCHAR2(1000), date VARCHAR2(100), lastmodified VARCHAR2(100), server VARCHAR2(200),
  contentlength NUMBER, responsecode VARCHAR2(100));
CREATE TABLE gov.terms (id NUMBER, pos NUMBER, term VARCHAR2(200), origin VARCHAR2(200), tag VARCHAR2(100));
CREATE TABLE gov.features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER, rtfidf NUMBER);

CREATE DATABASE gov2;
CREATE TABLE gov2.terms (id NUMBER, term VARCHAR2(200), pos NUMBER);

CREATE DATABASE tb2;
CREATE TABLE tb2.documents (id NUMBER, govid VARCHAR2(100), url VARCHAR2(1000), title VARCHAR2(1000),
  preview VARCHAR2(2000), host VARCHAR2(500));
CREATE TABLE tb2.duplicates (url VARCHAR2(1000), block NUMBER);
CREATE TABLE tb2.idfvalues (term VARCHAR2(200), idf NUMBER);
CREATE TABLE tb2.links (docid NUMBER, link VARCHAR2(1000), annotation VARCHAR2(1000), host VARCHAR2(500),
  linkid NUMBER);
CREATE TABLE tb2.ranks_hitspr (id NUMBER, authority NUMBER, hub NUMBER, pagerank NUMBER);
CREATE TABLE tb2.url2id (sourceid NUMBER, source VARCHAR2(1000));
CREATE TABLE tb2.redirect_http (response VARCHAR2(100), source VARCHAR2(1000), target VARCHAR2(1000));
CREATE TABLE tb2.redirect_html (sourceid NUMBER, source VARCHAR2(1000), target VARCHAR2(1000));
CREATE TABLE tb2.documents2 (id NUMBER, govid VARCHAR2(100), status VARCHAR2(100), hasframes NUMBER,
  hasforms NUMBER, url VARCHAR2(1000), title VARCHAR2(1000), preview VARCHAR2(2000), host VARCHAR2(500),
  filename VARCHAR2(1000), date VARCHAR2(100), lastmodified VARCHAR2(100), server VARCHAR2(200),
  contentlength NUMBER, responsecode VARCHAR2(100));
CREATE TABLE tb2.terms (id NUMBER, pos NUMBER, term VARCHAR2(200), origin VARCHAR2(200), tag VARCHAR2(100));
CREATE TABLE tb2.features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER, rtfidf NUMBER);

CREATE DATABASE crawler;
CREATE TABLE crawler.documents (id NUMBER, status VARCHAR2(100), hasframes NUMBER, hasforms NUMBER,
  url VARCHAR2(1000), title VARCHAR2(1000), preview VARCHAR2(2000), host VARCHAR2(500));
CREATE TABLE crawler.terms (id NUMBER, pos NUMBER, term VARCHAR2(200), origin VARCHAR2(200), tag VARCHAR2(100));
CREATE TABLE crawler.features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER);
CREATE TABLE crawler.links (docid NUMBER, link VARCHAR2(1000), annotation VARCHAR2(1000), host VARCHAR2(500));

CREATE DATABASE imdb;
CREATE TABLE imdb.movies (id NUMBER, filename VARCHAR2(500), path VARCHAR2(1000), title VARCHAR2(1000),
  year VARCHAR2(20));
CREATE TABLE imdb.features (id NUMBER, term VARCHAR2(200), tf NUMBER, rtf NUMBER);
CREATE TABLE imdb.genres (id NUMBER, genre VARCHAR2(200));
CREATE TABLE imdb.actors (id NUMBER, filename VARCHAR2(500), path VARCHAR2(1000), name VARCHAR2(500),
  sex VARCHAR2(20));
CREATE TABLE imdb.actor_movies (id NUMBER, movie NUMBER);
