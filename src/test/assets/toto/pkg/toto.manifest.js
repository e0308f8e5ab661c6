{"home":{"offline":"www/index.html"},"navigator":{"visible":true,"setting":true},"archives":[{"name":"www.zip","version":1}]}
