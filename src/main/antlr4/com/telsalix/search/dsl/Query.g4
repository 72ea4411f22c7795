/*
 * P4 Search DSL: a list of `keyword:value` terms, e.g.
 *   ext:txt user:bruno text:"two words" -tag:cat +date:pastMonth size:1MB,10MB
 * Prefix a term with '+' (must), '-' (must not) and/or '=' (case sensitive); other terms are 'should'.
 * The parser rules and their accessors are those used by QueryListener, P4QueryListener and dsl/builder.
 */
grammar Query;

options { caseInsensitive = true; }

query : terms* EOF ;

terms : (must | not)? caseSensitive? term ;

// the first token of each term is its keyword (Terms.parse)
term
    : model | text | depotPath | fileName | detected | tag | ext | description
    | date | size | user | revision | change | content | dimension | scene
    ;

model : MODEL ':' modelType ;

// ModelType name, checked by ModelType.parse (entity, content, asset, revision, change, user, graph-commit)
modelType : token ;

text : TEXT ':' value (','? value)* ;

depotPath : (DEPOTPATH | DEPOTFILE) ':' p4path ;

fileName : FILENAME ':' wild_value ;

p4path : wild_value ;

detected : DETECTED ':' value (','? value)* ;

tag : TAG ':' value (','? value)* ;

ext : EXT ':' value (','? value)* ;

description : DESCRIPTION ':' value ;

// date:2024/01/31  date:2024/01/01,2024/01/31  date:pastWeek  date:-3d  date:2024/01/31 +7d  date:pastMonth -2w
// (a space before +/-: a date glued to it would lex as one word)
date
    : DATE ':' ( (pastDate | fromDate)? dateOperator dateUnit
               | pastDate
               | fromDate (',' toDate)?
               )
    ;

dateOperator : '+' | '-' ;

dateUnit : DURATION ;

pastDate : PAST_DATE ;

fromDate : p4date ;

toDate : p4date ;

p4date : P4DATE ;

// size:1MB (at least)  size:1KiB,2GB  size:,500 (bytes)
size : SIZE ':' (fromSize (',' toSize)? | ',' toSize) ;

fromSize : NUMBER | BYTES ;

toSize : NUMBER | BYTES ;

user : USER ':' value ;

// rev:3  rev:2,5  rev:head
revision : (REVISION | REV) ':' fromRange (',' toRange)? ;

change : CHANGE ':' fromRange (',' toRange)? ;

content : CONTENT ':' value ;

dimension : DIMENSION ':' dimField ;

// the first token is the field name: dimension:width>=1024
dimField : DIM operator num ;

scene : SCENE ':' stat operator num ;

stat : STAT ;

fromRange : NUMBER | latest ;

toRange : NUMBER ;

wild_value : quoted_string | wild_token | token ;

value : quoted_string | token ;

wild_token : WILD ;

// not referenced by the terms (rule kept for QueryListener)
words : token+ ;

quoted_string : QUOTED ;

// any unquoted word, keywords included (text:user)
token
    : WORD | NUMBER | DECIMAL | BYTES | DURATION | P4DATE | PAST_DATE | LATEST | STAT | DIM | TRUE | FALSE
    | TEXT | MODEL | DETECTED | TAG | EXT | DESCRIPTION | DEPOTPATH | DEPOTFILE | FILENAME
    | DATE | SIZE | USER | REVISION | REV | CHANGE | CONTENT | DIMENSION | SCENE
    ;

latest : LATEST ;

must : '+' ;

not : '-' ;

caseSensitive : '=' ;

operator : '=' | '>' | '>=' | '<' | '<=' ;

// not referenced by the terms (rule kept for QueryListener)
bool : TRUE | FALSE ;

num : NUMBER | DECIMAL ;

// keywords (any case); on a tie in length the first lexer rule wins, so these come before WORD
TEXT : 'text' ;
MODEL : 'model' ;
DETECTED : 'detected' ;
TAG : 'tag' ;
EXT : 'ext' ;
DESCRIPTION : 'description' ;
DEPOTPATH : 'depotPath' ;
DEPOTFILE : 'depotFile' ;
FILENAME : 'fileName' ;
DATE : 'date' ;
SIZE : 'size' ;
USER : 'user' ;
REVISION : 'revision' ;
REV : 'rev' ;
CHANGE : 'change' ;
CONTENT : 'content' ;
DIMENSION : 'dimension' ;
SCENE : 'scene' ;
LATEST : 'latest' | 'head' ;
TRUE : 'true' ;
FALSE : 'false' ;

// PixelModel fields
DIM : 'width' | 'height' | 'total' | 'totalFrames' | 'duration' | 'frameRate' ;

// SceneStatsModel fields
STAT
    : 'edges' | 'faces' | 'objects' | 'triangles' | 'vertices' | 'animations' | 'armatures'
    | 'materials' | 'meshes' | 'textures' | 'uv_maps'
    ;

// yyyy/MM/dd or yyyy/MM/dd:HH:mm:ss (GMT)
P4DATE : DIGIT+ '/' DIGIT+ '/' DIGIT+ (':' DIGIT+ ':' DIGIT+ ':' DIGIT+)? ;

// UnitsSize: 10MB, 4KiB, ... (case sensitive)
BYTES options { caseInsensitive = false; } : DIGIT+ [KMGTPE] 'i'? 'B' ;

// DateQueryBuilder units: 3d, 2weeks, 1M (month), 5m (minute), 1年, ...
DURATION : DIGIT+ DATE_UNIT ;

PAST_DATE options { caseInsensitive = false; } : ('past' | '过去一' | '過去一') DATE_UNIT ;

NUMBER : DIGIT+ ;
DECIMAL : DIGIT+ '.' DIGIT+ ;

QUOTED : '"' ~["]* '"' ;

WORD : WORD_START WORD_CHAR* ;

// a word with at least one '*' or '?' (ES wildcard)
WILD : (WORD_START | [*?]) (WORD_CHAR | [*?])* ;

WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;
fragment DATE_UNIT
    : ('minute' | 'hour' | 'day' | 'week' | 'month' | 'quarter' | 'year') 's'? | [mhdwy]
    | '分钟' | '分' | '小时' | '時間' | '天' | '日' | '周' | '週間' | '月' | 'ヶ月' | '季度' | '四半期' | '年'
    ;
fragment WORD_CHAR : ~[ \t\r\n":,=<>*?] ;
fragment WORD_START : ~[ \t\r\n":,=<>*?+\-] ;
